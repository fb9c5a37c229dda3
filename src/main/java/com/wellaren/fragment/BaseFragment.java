/*
 * Empty abstract base for the app's fragments; it adds nothing to Fragment.
 */
package com.wellaren.fragment;

import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {
}
