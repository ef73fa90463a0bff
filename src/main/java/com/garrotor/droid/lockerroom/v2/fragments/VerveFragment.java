/*
 * Base fragment whose framework lifecycle callbacks are final and always call super. Each one
 * forwards to the matching overridable onV* hook only when CAPI's isHierarchyRequired() is false.
 * When it is true, onCreateView inflates a blank layout instead. Activity results go to
 * onVActivityResult or onVActivityResultBeforeRestart depending on the same flag. Subclasses
 * override the onV* hooks and cannot override the on* methods.
 */
package com.garrotor.droid.lockerroom.v2.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.v2.VerveApplication;

public class VerveFragment extends Fragment
{
	/**
	 * Read fresh on every callback, so the flag can change between one callback and the next.
	 */
	private boolean isHierarchyRequired()
	{
		return VerveApplication.getInstance().getCAPI().isHierarchyRequired();
	}
	
	/*
	 * New Fragment specification - use onV* instead of on*, functionality is defined by return value of isHierarchyRequired API function
	 */

	/*
	 * Constructor and attaching fragment
	 */
	
	public void onVAttach( Activity activity )
	{
	}

	/*
	 * Restoring of and creating a view
	 */
	
	public void onVCreate( Bundle savedInstanceState )
	{
	}

	public View onVCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		// Default view for subclasses that do not override this hook.
		return inflater.inflate( R.layout.blank_fragment, null );
	}

	public void onVActivityCreated( Bundle savedInstanceState )
	{
	}

	/*
	 * Now the user can see what is on the screen
	 */
	
	public void onVStart()
	{
	}

	public void onVActivityResult( int requestCode, int resultCode, Intent data )
	{
		// super here is Fragment.onActivityResult, not the final override below, so the call does
		// not loop.
		super.onActivityResult( requestCode, resultCode, data );
	}

	public void onVActivityResultBeforeRestart( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
	}

	/*
	 * Now user interact with the UI
	 */
	
	public void onVResume()
	{
	}

	public void onVSaveInstanceState( Bundle outState )
	{
	}
	
	public void onVPause()
	{
	}
	
	public void onVStop()
	{
	}
	
	/*
	 * Destroying of UI and cleanup
	 */
	
	public void onVDestroyView()
	{
	}
	
	public void onVDestroy()
	{
	}

	public void onVDetach()
	{
	}
	
	/*
	 * Other events
	 */
	
	public void onNetworkStatusChanged( boolean connected )
	{
	}

	/**
	 * Default returns null.
	 */
	public Object onGetSystemService( String name )
	{
		return null;
	}

	/*
	 * Hierarchical functions
	 */
	
	@Override
	public final void onAttach( Activity activity )
	{
		super.onAttach( activity );
		
		if ( isHierarchyRequired() == false )
		{
			onVAttach( activity );
		}
	}

	@Override
	public final void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		if ( isHierarchyRequired() == false )
		{
			onVCreate( savedInstanceState );
		}
	}
	
	@Override
	public final View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View view;

		// The base result is discarded; the view comes from the hook or from the blank layout.
		super.onCreateView( inflater, container, savedInstanceState );
		
		if ( isHierarchyRequired() == false )
		{
			view = onVCreateView( inflater, container, savedInstanceState );
		}
		else
		{
			// The framework still gets a view while the hook is skipped.
			view = inflater.inflate( R.layout.blank_fragment, null );
		}
		
		return view;
	}
	
	@Override
	public final void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );

		if ( isHierarchyRequired() == false )
		{
			onVActivityCreated( savedInstanceState );
		}
	}

	@Override
	public final void onStart()
	{
		super.onStart();

		if ( isHierarchyRequired() == false )
		{
			onVStart();
		}
	}
	
	@Override
	public final void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Unlike the other callbacks there is no super call here; both result hooks make it by
		// default.
		if ( isHierarchyRequired() == false )
		{
			onVActivityResult( requestCode, resultCode, data );
		}
		else
		{
			onVActivityResultBeforeRestart( requestCode, resultCode, data );
		}
	}

	@Override
	public final void onResume()
	{
		super.onResume();
		
		if ( isHierarchyRequired() == false )
		{
			onVResume();
		}
	}

	@Override
	public final void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		
		if ( isHierarchyRequired() == false )
		{
			onVSaveInstanceState( outState );
		}
	}

	@Override
	public final void onPause()
	{
		super.onPause();
		
		if ( isHierarchyRequired() == false )
		{
			onVPause();
		}
	}
	
	@Override
	public final void onStop()
	{
		super.onStop();
		
		if ( isHierarchyRequired() == false )
		{
			onVStop();
		}
	}
	
	@Override
	public final void onDestroyView()
	{
		super.onDestroyView();
		
		if ( isHierarchyRequired() == false )
		{
			onVDestroyView();
		}
	}
	
	@Override
	public final void onDestroy()
	{
		super.onDestroy();
		
		// Logged for every subclass whatever the flag says.
		Logger.logDebug( "onDestroy - " + getClass().getSimpleName() );
		
		if ( isHierarchyRequired() == false )
		{
			onVDestroy();
		}
	};

	@Override
	public final void onDetach()
	{
		super.onDetach();
		
		if ( isHierarchyRequired() == false )
		{
			onVDetach();
		}
	}
}
