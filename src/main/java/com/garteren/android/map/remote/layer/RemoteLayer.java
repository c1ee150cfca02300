/*
 * Base for map layers that fetch images over HTTP. imgProcessor checks the response status, skips
 * obsolete requests and decodes the body into a Bitmap, first converting it with GIFFix when that
 * library works on the device. imgRespHandler then passes the bitmap, or the error, to
 * onRequestFinished, which subclasses implement. mDecodingError records whether the latest decode
 * failed.
 */
package com.garteren.android.map.remote.layer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.js.giffix.GIFFix;
import com.garteren.android.asynchttp.AsyncHttpRequest;
import com.garteren.android.asynchttp.AsyncResponseHandler;
import com.garteren.android.asynchttp.AsyncResponseProcessor;
import com.garteren.android.map.layer.AbstractMapLayer;
import com.garteren.android.map.remote.io.ImageRequest;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public abstract class RemoteLayer extends AbstractMapLayer {
  
    /**
     * Set true before each decode and back to false only once a bitmap results, so it stays true
     * after a decode that throws or yields null.
     */
    protected volatile boolean mDecodingError = false;
    protected boolean mSendReferrer;
    protected int mPriority;
    
    public boolean getSendReferrer() {
        return mSendReferrer;
    }

    public void setSendReferrer(boolean mSendReferrer) {
        this.mSendReferrer = mSendReferrer;
    }
    
    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    /**
     * Decodes downloaded images
     */
    protected AsyncResponseProcessor imgProcessor = new AsyncResponseProcessor() {

        // Cached probe result: null until the first check, then fixed for the life of this
        // processor.
        private volatile Boolean mHaveCustomGIFLib = null;

        // Double-checked lazy setup: the unlocked read serves the usual case, and the second read
        // inside the lock stops two threads probing at once. Below KitKat the answer is false
        // without probing; otherwise any Throwable from gif2png(null) makes it false.
        private boolean haveCustomGIFLib() {
            if (mHaveCustomGIFLib != null) {
                return mHaveCustomGIFLib;
            }
            synchronized (this) {
                if (mHaveCustomGIFLib != null) {
                    return mHaveCustomGIFLib;
                }
                boolean result = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    try {
                        GIFFix.gif2png(null);
                        result = true;
                    } 
                    catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                mHaveCustomGIFLib = result;
            }
            return mHaveCustomGIFLib;
        }
        
        @Override
        public Object processResponse(AsyncHttpRequest request, HttpResponse response,
                InputStream content, byte[] input) throws Exception {
            // A null response skips the status check; any status other than 200 is thrown as an
            // exception.
            if (response != null) {
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != HttpStatus.SC_OK) {
                    throw new Exception("HTTP error: " + statusCode);
                }
            }
            // Obsolete requests return null before decoding, so no bitmap is made for them.
            if (request.obsolete) {
                return null;              
            }
                        
            Bitmap img;
            mDecodingError = true;
            if (input != null) {
                BitmapFactory.Options options = null;
                // Bytes converted by gif2png are decoded as RGB_565, which has no alpha; if it
                // returns null, the original bytes are decoded with default options.
                if (haveCustomGIFLib()) {
                    byte[] tmp = GIFFix.gif2png(input);
                    if (tmp != null) {
                        input = tmp;
                        options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                    }
                }
                img = BitmapFactory.decodeByteArray(input, 0, input.length, options);
            }
            else {
                // The stream is closed in finally whether decoding succeeds or throws.
                ImageRequest.FlushedInputStream fis = new ImageRequest.FlushedInputStream(content);
                try {
                    if (haveCustomGIFLib()) {
                        // if we have this lib, we require the complete input stream
                        // in a byte array and not read it step by step from the stream
                        byte[] buffer = IOUtils.toByteArray(fis);
                        byte[] png = GIFFix.gif2png(buffer);
                        if (png != null) {
                            buffer = png;
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            img = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
                        }
                        else {
                            img = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                        }
                    }
                    else {
                        img =  BitmapFactory.decodeStream(fis);
                    }                       
                }
                finally {
                    IOUtils.closeQuietly(fis);
                }
            }
            // Undecodable content makes the decoder return null; throwing turns that into an error
            // instead of a null result.
            if (img == null) {
                throw new IOException("content is no image");
            }
            mDecodingError = false;
            return img;
            
        }
    };
    
    protected AsyncResponseHandler imgRespHandler = new AsyncResponseHandler() {
        
        @Override
        public void handleResponse(AsyncHttpRequest request, HttpResponse response, Object data)
                throws Exception {
            Bitmap img = (Bitmap)data;
            if (request.obsolete && img != null) {
                // If this method is called, the response handler is already set, so if the
                // request is obsolete, we have to recycle the image now instead of 
                // just throwing it away.
                img.recycle();
                img = null;
            }
            onRequestFinished(request, img, null);
        }
        
        @Override
        public void handleError(AsyncHttpRequest request, Exception error) throws Exception {
            onRequestFinished(request, null, error);
        }
    };
    

    /**
     * Both handleResponse and handleError end here; the error is dropped, so a subclass that needs
     * it overrides this overload, while others implement only the two-argument one.
     */
    protected void onRequestFinished(AsyncHttpRequest request, Bitmap bm, Exception error) {
        onRequestFinished(request, bm);
    }

    /**
     * This is called when an image request has finished. The bitmap is null if the request
     * failed or became obsolete.
     * @param request
     * @param bitmap
     */ 
    protected abstract void onRequestFinished(AsyncHttpRequest request, Bitmap bitmap);

}
