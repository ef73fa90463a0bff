package com.garrotor.droid.lockerroom.v2.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.lockerroom.R;
import com.garrotor.droid.lockerroom.common.Logger;
import com.garrotor.droid.lockerroom.managers.ShareManager;
import com.garrotor.droid.lockerroom.v2.NavigationActivity;
import com.garrotor.droid.lockerroom.v2.VerveApplication;
import com.garrotor.droid.lockerroom.v2.VerveUtils;

import java.io.File;

public class SubmitStoryFragment extends VerveFragment implements View.OnClickListener
{
	/*
	 * Fragment may be created from XML format description
	 * Android specification suggests to create empty fragments with no parameters, because fragment
	 * can be recreated using reflection...
	 */
	public SubmitStoryFragment()
	{
	}
	
	/**
	 * Text after the "usernews:" marker in the current display block's XML URL, for example
	 * "usernews:abc" gives "abc". sendEmail replaces a null or empty value with the send_story_to
	 * string.
	 */
	private String emailRecipient = null;

	/**
	 * Each row view carries one of these values as its tag, and onClick switches on it. UNKNOWN is
	 * the fallback when the tag cannot be cast.
	 */
	public enum SubmitStoryType
	{
		UNKNOWN,
		CHOOSE_PHOTO_OR_VIDEO,
		TAKE_PHOTO_OR_VIDEO,
		COMPOSE_EMAIL
	}
	
	/**
	 * Passed to startActivityForResult and matched again in handleActivityResult, so the four
	 * values must stay distinct.
	 */
	public static final int CODE_GALLERY_PHOTO = 1410; 
	public static final int CODE_GALLERY_VIDEO = 1411;
	public static final int CODE_CAMERA_PHOTO = 1420; 
	public static final int CODE_CAMERA_VIDEO = 1421;

	// Where the camera app stores a taken photo
	private static final String attachmentUri = Uri.fromFile( new File( Environment.getExternalStorageDirectory().getPath(), "garrotor/attachment.jpg" ) ).toString();
	
	/**
	 * The cast to NavigationActivity is needed to read its display blocks, so any other host
	 * activity fails at once.
	 */
	@Override
	public View onVCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		/*
		 * SubmitStory screen
		 */
		
		if ( getActivity() instanceof NavigationActivity == false )
		{
			throw new IllegalStateException( "This fragment is made for NavigationActivity only" );
		}
		
		String email = ((NavigationActivity)getActivity()).getContentFragmentDisplayBlock().getXmlUrl();
		try
		{
			// The start index is the marker's position plus its 9 characters. Any exception, such
			// as a null URL, is swallowed and leaves emailRecipient as it was.
			emailRecipient = email.substring( email.indexOf( "usernews:" ) + "usernews:".length() );
		}
		catch ( Exception e )
		{
		}
		
		// Reuses the settings screen layout, and rows are appended to its settingsContainer in the
		// order they should appear.
		ViewGroup root = (ViewGroup)inflater.inflate( R.layout.settings_screen, null );
		LinearLayout settingsContainer = (LinearLayout)root.findViewById( R.id.settingsContainer );
		
		View settingInfoItem;

		settingInfoItem = inflater.inflate( R.layout.settings_item_with_arrow, null );
		((TextView)settingInfoItem.findViewById( R.id.textLeft )).setText( R.string.choose_photo_or_video );
		settingInfoItem.setOnClickListener( this );
		// onClick reads this tag to decide which action the row starts.
		settingInfoItem.setTag( SubmitStoryType.CHOOSE_PHOTO_OR_VIDEO );
		settingsContainer.addView( settingInfoItem );

		settingInfoItem = inflater.inflate( R.layout.settings_item_with_arrow, null );
		((TextView)settingInfoItem.findViewById( R.id.textLeft )).setText( R.string.take_photo_or_video );
		settingInfoItem.setOnClickListener( this );
		settingInfoItem.setTag( SubmitStoryType.TAKE_PHOTO_OR_VIDEO );
		settingsContainer.addView( settingInfoItem );

		settingInfoItem = inflater.inflate( R.layout.settings_item_with_arrow, null );
		((TextView)settingInfoItem.findViewById( R.id.textLeft )).setText( R.string.compose_email );
		settingInfoItem.setOnClickListener( this );
		settingInfoItem.setTag( SubmitStoryType.COMPOSE_EMAIL );
		settingsContainer.addView( settingInfoItem );

		DisplayBlock db = ((NavigationActivity)getActivity()).getContentFragmentDisplayBlock();
		// Reports the current display block and its XML URL to CAPI together with the visible
		// breaking-news bar block.
		VerveApplication.getInstance().getCAPI().reportStaticLinking( db, null, db.getXmlUrl(), ((NavigationActivity)getActivity()).getVisibleBreakingNewsBarDisplayBlock() );
		
		return root;
	};

	@Override
	public void onVResume()
	{
		super.onVResume();

		// The value is set by sendEmail when a result came in on the restart path.
		String recoverAttachmentUri = VerveApplication.getInstance().getCAPI().getRecoverAttachmentUri();
		if ( recoverAttachmentUri != null )
		{
			// Cleared before sending so the same attachment is emailed only once.
			VerveApplication.getInstance().getCAPI().setRecoverAttachmentUri( null );
			sendEmail( recoverAttachmentUri, false );
		}

		// Keeps the soft keyboard hidden on this screen.
		getActivity().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
	}
	
	@Override
	public void onClick( final View view )
	{
		SubmitStoryType type;
		
		try
		{
			// A tag of the wrong type throws ClassCastException, which selects UNKNOWN.
			type = (SubmitStoryType)view.getTag();
		}
		catch ( Exception e )
		{
			type = SubmitStoryType.UNKNOWN;
		}

		switch ( type )
		{
			case CHOOSE_PHOTO_OR_VIDEO:
		        // Two-item list: position 0 picks a photo and any other position picks a video.
		        String types[] = {getResources().getString( R.string.photo ), getResources().getString( R.string.video )};
		        
		        AlertDialog.Builder alert = new AlertDialog.Builder( getActivity() );
		        alert.setTitle( R.string.select_media );
		        alert.setCancelable( true );
		        alert.setItems( types, new DialogInterface.OnClickListener()
		        {
		            @Override
		            public void onClick( DialogInterface dialog, int position )
		            {
	                	if ( position == 0 )
	                	{
		        			// Opens a content picker limited to images through a chooser. The
		        			// picked URI comes back under CODE_GALLERY_PHOTO.
		        			Intent i = new Intent( Intent.ACTION_GET_CONTENT );
		        			i.setType( "image/*" );
		        			startActivityForResult( Intent.createChooser( i, getResources().getString( R.string.select_picture ) ), CODE_GALLERY_PHOTO );
                		}
	                	else
	                	{
		        			Intent i = new Intent( Intent.ACTION_GET_CONTENT );
		        			i.setType( "video/*" );
		        			startActivityForResult( Intent.createChooser( i, getResources().getString( R.string.select_video ) ), CODE_GALLERY_VIDEO );
	                	}
	                	
	                    // The dialog is dismissed after the activity has been launched.
	                    dialog.dismiss();
		            }

		        });

		        AlertDialog alertDialog = alert.create();
		        alertDialog.show();
				break;

			case TAKE_PHOTO_OR_VIDEO:
		        String types2[] = {getResources().getString( R.string.photo ), getResources().getString( R.string.video )};
		        
		        AlertDialog.Builder alert2 = new AlertDialog.Builder( getActivity() );
		        alert2.setTitle( R.string.select_media );
		        alert2.setCancelable( true );
		        alert2.setItems( types2, new DialogInterface.OnClickListener()
		        {
		            @Override
		            public void onClick( DialogInterface dialog, int position )
		            {	                		
	                	if ( position == 0 )
	                	{
	                		try
	                		{
	                			// EXTRA_OUTPUT tells the camera to write to the fixed
	                			// attachmentUri, so handleActivityResult sends that URI rather
	                			// than reading the result data.
	                			Intent cameraIntent = new Intent( android.provider.MediaStore.ACTION_IMAGE_CAPTURE );
		                		Uri uri = Uri.parse( attachmentUri );
		                		cameraIntent.putExtra( MediaStore.EXTRA_OUTPUT, uri );
		        				startActivityForResult( cameraIntent, CODE_CAMERA_PHOTO );
	                		}
	                		catch ( Exception e )
	                		{
	    						// Reached when starting the activity throws, for example
	    						// ActivityNotFoundException when nothing handles the capture
	    						// intent. The error dialog uses the application context.
	    						Context context = VerveApplication.getInstance().getApplicationContext();
	    						VerveUtils.showDialogOK( context.getString( R.string.error_title ), context.getString( R.string.error_there_are_no_apps_configured_for_camera ), context );
	                		}
		        		}
	                	else
	                	{
	                		try
	                		{
	                			// No EXTRA_OUTPUT is given, so the captured video's URI is read
	                			// from the result intent's data.
	                			Intent cameraIntent = new Intent( android.provider.MediaStore.ACTION_VIDEO_CAPTURE );
		        				startActivityForResult( cameraIntent, CODE_CAMERA_VIDEO );
	                		}
	                		catch ( Exception e )
	                		{
	    						Context context = VerveApplication.getInstance().getApplicationContext();
	    						VerveUtils.showDialogOK( context.getString( R.string.error_title ), context.getString( R.string.error_there_are_no_apps_configured_for_camera ), context );
	                		}
	                	}
	                	
	                    dialog.dismiss();
		            }

		        });

		        AlertDialog alertDialog2 = alert2.create();
		        alertDialog2.show();
				break;

			case COMPOSE_EMAIL:
				// Composes the email without any picked media.
				sendEmail( "", false );
				break;

			default:
				// UNKNOWN tags fall through to here and are only logged.
				Logger.logDebug( "SubmitStory type: " + type.toString() + " ?!?" );
				break;
		}
	}
	
	@Override
	public void onVActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Normal path: sends the email at once.
		handleActivityResult( requestCode, resultCode, data, false );
	}
	
	@Override
	public void onVActivityResultBeforeRestart( int requestCode, int resultCode, Intent data )
	{
		// Restart path: the media is only stored, and onVResume sends it later.
		handleActivityResult( requestCode, resultCode, data, true );
	}

	/**
	 * Cancelled or failed results are ignored. Gallery results are converted to file paths where
	 * possible, camera video uses the returned URI, and camera photo uses the fixed attachmentUri.
	 */
	private void handleActivityResult( int requestCode, int resultCode, Intent data, boolean isRestarting )
	{
		if ( resultCode == Activity.RESULT_OK )
		{
			if ( requestCode == CODE_GALLERY_PHOTO )
			{
				// The picked content URI is in data.getData(). The projection column is used only
				// on the pre-KitKat lookup.
				sendEmail( getFilePathFromUri( data.getData(), new String[]{MediaStore.Images.Media.DATA} ), isRestarting );
			}
			else
			if ( requestCode == CODE_GALLERY_VIDEO )
			{
				sendEmail( getFilePathFromUri( data.getData(), new String[]{MediaStore.Video.VideoColumns.DATA} ), isRestarting );
			}
			else
			if ( requestCode == CODE_CAMERA_VIDEO )
			{
				Uri dataUri = data.getData();
				// If the camera returns no data URI, nothing is sent.
				if ( dataUri != null )
				{
					sendEmail( dataUri.toString(), isRestarting );
				}
			}
			else
			if ( requestCode == CODE_CAMERA_PHOTO )
			{
				sendEmail( attachmentUri, isRestarting );
			}
		}
	}

	/**
	 * With isRestarting set, only stores media for onVResume. Otherwise it fills in the recipient,
	 * then builds the subject from the app name and the body from app name, version, revision,
	 * locale key, registration id, device model and OS release.
	 */
	public void sendEmail( String media, boolean isRestarting )
	{
		if ( isRestarting )
		{
			VerveApplication.getInstance().getCAPI().setRecoverAttachmentUri( media );
		}
		else
		{
			if ( ( emailRecipient == null ) || ( emailRecipient.length() == 0 ) )
			{
				// The fallback is written back to the field, so later calls reuse it.
				emailRecipient = getResources().getString( R.string.send_story_to );
			}
			
			ShareManager.getInstance().sendEmail( getFragmentManager(),
				emailRecipient,
				getString( R.string.send_story_subject, getString( R.string.app_name ) ),
				getString( R.string.send_story_body,
					getString( R.string.app_name ),
					VerveApplication.getInstance().getCAPI().getApiInfo().getApplicationVersion(),
					getString( R.string.app_revision ),
					VerveApplication.getInstance().getCAPI().getLocale().getKey(),
					VerveApplication.getInstance().getCAPI().getApiInfo().getRegistrationId(),
					Build.MODEL,
					Build.VERSION.RELEASE ),
				media,
				getString( R.string.send_a_story_via_email ) );
		}
	}

	private String getFilePathFromUri( Uri uri, String[] projection )
	{
		String media = uri.toString();
		
		if ( media.startsWith( "file://" ) == false )
		{
		    /*
		     * Try to find if this is path used by native gallery
		     */
        	if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
        	{
        		// From KitKat on, document URIs need the DocumentsContract handling in
        		// getRealPathFromUri.
        		String path = getRealPathFromUri( getActivity(), uri );
        		if ( path != null )
        		{
        			media = "file://" + path;
        		}
        	}
        	else
        	{
	            // Before KitKat, queries the content resolver for the given column and takes its
	            // value from the first row.
	            Cursor cursor = getActivity().getContentResolver().query( uri, projection, null, null, null);
	            if ( cursor != null )
	            {
	                try
	                {
	                    int index = cursor.getColumnIndex( projection[0] );
	                    // getColumnIndex returns -1 when the column is missing, and moveToFirst is
	                    // false for an empty cursor; either case keeps the original URI.
	                    if ( index >= 0 && cursor.moveToFirst() )
	                    {
	                        String path = cursor.getString( index );
	                        if ( path != null )
	                        {
	                            media = "file://" + path;
	                        }
	                    }
	                }
	                finally
	                {
	                    // Closed in finally so the cursor is released even if reading throws.
	                    cursor.close();
	                }
	            }
        	}
		}

		return media;
	}
	
    /**
     * Get a file path from a Uri. This will get the the path for Storage Access
     * Framework Documents, as well as the _data field for the MediaStore and
     * other file-based ContentProviders.
     *
     * @param context The context.
     * @param uri The Uri to query.
     */
    @SuppressLint( "NewApi" )
	private String getRealPathFromUri( final Context context, final Uri uri )
    {
        // DocumentsContract is only available from KitKat, so document handling is gated on the
        // SDK level.
        final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

        // DocumentProvider
        if ( isKitKat && DocumentsContract.isDocumentUri( context, uri ) )
        {
            if ( isExternalStorageDocument( uri ) )
            {
                final String docId = DocumentsContract.getDocumentId( uri );
                // A document id such as "primary:DCIM/a.jpg" splits into the volume "primary" and
                // the relative path "DCIM/a.jpg".
                final String[] split = docId.split( ":" );
                final String type = split[0];

                if ( "primary".equalsIgnoreCase( type ) )
                {
                    // Gives the external storage directory plus "/DCIM/a.jpg". Volumes other than
                    // primary fall through to the final null.
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            }
            // DownloadsProvider
            else if ( isDownloadsDocument( uri ) )
            {
                final String id = DocumentsContract.getDocumentId( uri );
                // A document ID that does not parse as a long yields null.
                final Uri contentUri;
                try
                {
                    // The document id is appended as a numeric row id to the public downloads
                    // content URI, then its _data column is read.
                    contentUri = ContentUris.withAppendedId( Uri.parse( "content://downloads/public_downloads" ), Long.parseLong( id ) );
                }
                catch ( NumberFormatException e )
                {
                    return null;
                }

                return getDataColumn( context, contentUri, null, null );
            }
            // MediaProvider
            else if ( isMediaDocument( uri ) )
            {
                // An id such as "image:42" selects the images collection and then queries for the
                // row with _id 42.
                final String docId = DocumentsContract.getDocumentId( uri );
                final String[] split = docId.split( ":" );
                final String type = split[0];

                Uri contentUri = null;
                if ( "image".equals( type ) )
                {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                else if ( "video".equals( type ) )
                {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
                else if ( "audio".equals( type ) )
                {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                // A parameterized selection, with the id supplied through selectionArgs.
                final String selection = "_id=?";
                final String[] selectionArgs = new String[] {split[1] };

                return getDataColumn( context, contentUri, selection, selectionArgs );
            }
        }
        // MediaStore (and general)
        else if ( "content".equalsIgnoreCase( uri.getScheme() ) )
        {
            // Ordinary content URIs are queried directly for their _data column.
            return getDataColumn( context, uri, null, null );
        }
        // File
        else if ( "file".equalsIgnoreCase( uri.getScheme() ) )
        {
            // For file URIs the path is already in the URI.
            return uri.getPath();
        }

        // Returned when no branch produced a path, and getFilePathFromUri then keeps the URI
        // string.
        return null;
    }

    /**
     * Get the value of the data column for this Uri. This is useful for
     * MediaStore Uris, and other file-based ContentProviders.
     *
     * @param context The context.
     * @param uri The Uri to query.
     * @param selection (Optional) Filter used in the query.
     * @param selectionArgs (Optional) Selection arguments used in the query.
     * @return The value of the _data column, which is typically a file path.
     */
    private String getDataColumn( final Context context, final Uri uri, final String selection, final String[] selectionArgs )
    {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection =
        {
            column
        };

        try
        {
            // Only the first row is used, and the cursor is closed in finally whether or not a
            // value was read.
            cursor = context.getContentResolver().query( uri, projection, selection, selectionArgs, null );
            if ( cursor != null && cursor.moveToFirst() )
            {
                // Throws IllegalArgumentException if the provider returns no _data column.
                final int index = cursor.getColumnIndexOrThrow( column );
                return cursor.getString( index );
            }
        }
        finally
        {
            if ( cursor != null )
                cursor.close();
        }

        return null;
    }


    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is ExternalStorageProvider.
     */
    private boolean isExternalStorageDocument( final Uri uri )
    {
        // The literal comes first in the comparison, so a null authority gives false.
        return "com.android.externalstorage.documents".equals( uri.getAuthority() );
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is DownloadsProvider.
     */
    private boolean isDownloadsDocument( final Uri uri )
    {
        return "com.android.providers.downloads.documents".equals( uri.getAuthority() );
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    private boolean isMediaDocument( final Uri uri )
    {
        return "com.android.providers.media.documents".equals( uri.getAuthority() );
    }
}
