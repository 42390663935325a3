// Stand-in for Google Maps' MapFragment; the screens only look one up (there is none: the maps
// are MapViews), so it adds nothing to Fragment.
package com.google.android.gms.maps;

import android.app.Fragment;

public class MapFragment extends Fragment {
}
