/*
 * Base fragment whose subclasses share protected state: a host MyPostActivity, a string list, an
 * IxnoRixClient, a selected index starting at -1, and three color resources.
 */
package com.welderex.discover;

import androidx.fragment.app.Fragment;

import com.welderex.api.IxnoRixClient;
import com.welderex.home_page.MyPostActivity;
import com.live.hootout.R;

import java.util.ArrayList;

public class BaseFragment extends Fragment {
    protected MyPostActivity activity;
    protected ArrayList<String> items = null;
    protected IxnoRixClient adapter = null;
    protected int selectedIndex = -1;

    protected final int [] colorResources = {R.color.welderex_red, R.color.american_purple, R.color.yellow};

}
