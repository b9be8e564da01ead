/*
 * Abstract pager adapter base whose constructor passes no fragment manager.
 */
package com.welderex.ui;

import androidx.fragment.app.FragmentStatePagerAdapter;

public abstract class BaseFragment extends FragmentStatePagerAdapter
{

	protected BaseFragment()
	{
		super(null);
	}
	
}
