package com.welderex.ui;

import androidx.fragment.app.t;

public class BaseFragment extends t
{

	/**
	 * Passes null to the superclass constructor and adds no other setup.
	 */
	protected BaseFragment()
	{
		super(null);
	}
	
}
