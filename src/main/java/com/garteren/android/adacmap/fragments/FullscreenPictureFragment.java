/*
 * Shows a swipeable gallery of remote images whose URLs arrive as a string array in the fragment
 * arguments, and acts as the gallery's delegate. Page changes update a "Bild n von m" title, and
 * taps toggle fullscreen mode with the action bar hidden. The gallery is shut down when the view
 * is destroyed.
 */
package com.garteren.android.adacmap.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.widget.PagedHorizontalScrollView;
import com.garteren.android.adacmap.widget.RemoteImageGallery;

public class FullscreenPictureFragment extends BaseFragment implements PagedHorizontalScrollView.PagedHorizontalScrollViewDelegate
{
    private int mPictureCount = 0;
    
    private boolean mFullscreen = false;
    
    
    private void updateTitle(int position)
    {
        if (mPictureCount == 0)
        {
            setTitle("Keine Bilder");
        }
        else
        {
            // Position is zero-based: position 2 with 5 pictures shows "Bild 3 von 5".
            setTitle("Bild " + (position + 1) + " von " + mPictureCount);
        }
    }

    
    @Override
    public void positionChanged(final int oldPosition, final int newPosition)
    {
        updateTitle(newPosition);
    }
        

    @Override
    public void viewTapped()
    {
        if (mFullscreen)
        {
            // Clears only the fullscreen bit (mask FLAG_FULLSCREEN, value 0) and leaves the other
            // window flags unchanged.
            getActivity().getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            ((AppCompatActivity)getActivity()).getSupportActionBar().show();
            mFullscreen = false;
        }
        else
        {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
            mFullscreen = true;
        }
    }
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.fullscreen_picture_fragment, group, false);

        // Getting URLs
        Bundle args = getArguments();
        // The arguments must carry this array. Its length is stored before the first title is set,
        // so updateTitle(0) already shows the right count, or "Keine Bilder" for an empty array.
        String[] urls = args.getStringArray("com.garteren.android.adacmap.URLS");
        
        mPictureCount = urls.length;
        RemoteImageGallery gallery = (RemoteImageGallery)findViewById(R.id.Gallery);
        gallery.setURLs(urls);
        updateTitle(0);
        gallery.setDelegate(this);

        return mView;
    }
    

    @Override
    public void onDestroyView()
    {
        RemoteImageGallery gallery = (RemoteImageGallery)findViewById(R.id.Gallery);
        gallery.shutdown();

        super.onDestroyView();
    }
    

}
