/*
 * Turns FriendlyMessage items into chat rows, reusing recycled item_message views. Each row shows
 * either a Glide-loaded photo or the message text, along with a formatted timestamp and the
 * author's name. The author's name is compared with the "Name" saved in the preferences that
 * getGcmPreferences opens. The colours then mark the player's own messages, five fixed bot names
 * that carry player id 0, and everyone else.
 */
package com.selvirex.sofawars;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class MessageAdapter extends ArrayAdapter<FriendlyMessage> {

    public MessageAdapter(Context context, int resource, List<FriendlyMessage> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled row is given. The cast needs an Activity context and
        // throws ClassCastException otherwise.
        if (convertView == null) {
            convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.item_message, parent, false);
        }

        ImageView photoImageView = (ImageView) convertView.findViewById(R.id.photoImageView);
        TextView messageTextView = (TextView) convertView.findViewById(R.id.messageTextView);
        TextView authorTextView = (TextView) convertView.findViewById(R.id.nameTextView);
        TextView timeTextView = (TextView) convertView.findViewById(R.id.timeTextView);

        FriendlyMessage message = getItem(position);

        // A non-null photo URL decides the layout, and in that case the message text is not shown.
        boolean isPhoto = message.getPhotoUrl() != null;
        if (isPhoto) {
            photoImageView.setMinimumHeight(300);
            photoImageView.setMaxHeight(300);
            messageTextView.setVisibility(View.GONE);
            photoImageView.setVisibility(View.VISIBLE);
            Glide.with(photoImageView.getContext())
                    .load(message.getPhotoUrl())
                    .into(photoImageView);
            long time = message.getTime();
            // Formats in the device's default time zone; for example, time 86400000 in a UTC zone
            // gives "02/01/1970 00:00".
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(time);
            String date = formatter.format(cal.getTime());

            timeTextView.setText(date);
        } else {
            convertView.setTag("text");
            // Both visibilities are set on every call because a recycled row may have been used
            // for a photo before.
            messageTextView.setVisibility(View.VISIBLE);
            photoImageView.setVisibility(View.GONE);

            messageTextView.setText(message.getText());
            long time = message.getTime();
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(time);
            String date = formatter.format(cal.getTime());

            timeTextView.setText(date);
        }
        authorTextView.setText(message.getName());

        Context context = getContext();
        // The preferences are looked up again for each row that is drawn.
        final SharedPreferences prefs = getGcmPreferences(context);
        String mName = prefs.getString("Name", "");
        // Checked first, so a player whose name equals a bot name still gets the own-message
        // colours.
        if (mName.equals(message.getName())) {
            authorTextView.setTextColor(Color.GREEN);
            messageTextView.setTextColor(Color.YELLOW);
        } else if (message.getName().equals("*** Welcome Bot ***") && message.getPlayerId() == 0) {
            authorTextView.setTextColor(Color.parseColor("#f4600f"));
            messageTextView.setTextColor(Color.WHITE);
        } else if (message.getName().equals("*** Gang Weekly Kills Bot ***") && message.getPlayerId() == 0) {
            authorTextView.setTextColor(Color.parseColor("#f4600f"));
            messageTextView.setTextColor(Color.WHITE);
        } else if (message.getName().equals("*** Weekly Points Bot ***") && message.getPlayerId() == 0) {
            authorTextView.setTextColor(Color.parseColor("#f4600f"));
            messageTextView.setTextColor(Color.WHITE);
        } else if (message.getName().equals("*** Image Bot ***") && message.getPlayerId() == 0) {
            authorTextView.setTextColor(Color.parseColor("#f4600f"));
            messageTextView.setTextColor(Color.WHITE);
        } else if (message.getName().equals("*** Video Bot ***") && message.getPlayerId() == 0) {
            authorTextView.setTextColor(Color.parseColor("#f4600f"));
            messageTextView.setTextColor(Color.WHITE);
        } else {
            authorTextView.setTextColor(Color.parseColor("#abddd7"));
            messageTextView.setTextColor(Color.WHITE);
        }

        return convertView;
    }

    /**
     * Reads through the adapter's own context, and the preference file is named after
     * GcmIntentServicePushy's simple class name.
     */
    private SharedPreferences getGcmPreferences(Context context) {
        return getContext().getSharedPreferences(
                GcmIntentServicePushy.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }
}
