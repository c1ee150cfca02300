/*
 * Decodes compact JSON map tiles and draws them onto an Android Canvas, returning text and symbol
 * labels as overlays for the caller to place and paint. The constructor parses a styles file once
 * into mStyles, with colours, density-scaled sizes, dash effects and join and cap names
 * precomputed by preprocessStyles. For each tile, parseCoordinates turns the colon-separated "c"
 * string into LineString objects of delta-encoded points, and parseStyles resolves "s" either as
 * inline styles or as an index list into mStyles. renderPTV then walks the "e" string, drawing
 * polygons and lines at once and collecting label overlays. Numbers use one scheme throughout: a
 * letter A to J gives a first digit 0 to 9, K to S gives a first digit 1 to 9 plus a sign mark,
 * and plain digits follow; vector shields and dash effects are cached in maps accessed under their
 * own locks.
 */
package com.garteren.android.vectormap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.garteren.android.map.overlay.BitmapAndTextOverlay;
import com.garteren.android.map.overlay.Overlay;
import com.garteren.android.map.overlay.PathTextOverlay;
import com.garteren.android.map.overlay.RotatedTextOverlay;
import com.garteren.android.map.overlay.SimpleTextOverlay;
import com.garteren.android.map.util.CoordUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances hold style state shared by all tiles; the two caches are the only fields modified
 * after construction.
 */
class VectorRenderer {
	private SymbolProvider mSymbolProvider;
    /**
     * Opaque grey used for the tile background unless the styles file supplies "b".
     */
    private int mBackgroundColor = 0xff666666;
    private JSONArray mStyles;
    /**
     * Maps a style's raw "d" string to the DashPathEffect built in preprocessStyles; renderPTV
     * only reads it.
     */
    private HashMap<String, DashPathEffect> mDashCache = new HashMap<String, DashPathEffect>();
    private Typeface mTypeface;
    /**
     * Read from the styles file's "timestamp", or "0" when that key is missing.
     */
    private String mStylesTimestamp;
    /**
     * Keyed by the full shield JSON text of a style's "u" value; each bitmap is rendered once,
     * stamped with a density, and reused for every later label with the same text.
     */
    private HashMap<String, Bitmap> mVectorShieldCache = new HashMap<String, Bitmap>();

    /**
     * Supplies named symbol bitmaps for labels whose style "u" is not JSON; renderPTV passes as
     * size the density it scales the bitmap to, and a null result turns the label into plain text.
     */
    interface SymbolProvider {
    	Bitmap getSymbol(int size, String name);
    }

	/**
	 * @param context used to load the typeface from the assets
	 * @param stylesFileContents JSON contents of the styles file
	 * @param stylesFilter optional filter applied to the parsed styles
	 * @param symbolProvider provides symbol bitmaps for labels
	 * @throws JSONException
	 */
	VectorRenderer(Context context, String stylesFileContents, StylesFilter stylesFilter, SymbolProvider symbolProvider) throws JSONException {
		mSymbolProvider = symbolProvider;
		// Loaded once and shared by every text Paint from createTextPaint.
		mTypeface = Typeface.createFromAsset(context.getAssets(), "DejaVuSansCondensed.ttf");
		// Styles must be parsed here because parseStyles resolves tile index lists against
		// mStyles.
		initStyles(stylesFileContents, stylesFilter);
	}

	String getStylesTimestamp() {
		return mStylesTimestamp;
	}

	/**
	 * Draws with the background fill enabled.
	 */
	ArrayList<Overlay> renderTile(VectorTileInfo ti, Canvas canvas) throws JSONException {
		return renderTile(ti, canvas, true);
	}

	/**
	 * Coordinates are parsed with the tile's scale and translation, so LineString points are
	 * already scaled, shifted and multiplied by the target density when renderPTV draws them.
	 */
	ArrayList<Overlay> renderTile(VectorTileInfo ti, Canvas canvas, boolean drawBackground) throws JSONException {
		JSONObject jo = ti.jsonContents;
		double scale = ti.scale;
		double translationX = ti.translationX;
		double translationY = ti.translationY;

        LineString lineStrings[] = parseCoordinates(jo, scale, translationX, translationY);
        JSONArray styles = parseStyles(jo);

        return renderPTV(lineStrings, styles, jo, scale, translationX, translationY, canvas, drawBackground);
	}

	/**
	 * Renders a shield description into a bitmap just large enough for its geometry. Points are
	 * parsed at half scale with no translation, and the bounding box skips arc elements because
	 * their coordinates are arc centres, not points on the outline. Each side is padded by half
	 * the widest stroke plus one pixel, e.g. a widest computedSize of 3 gives ceil(1.5) + 1 = 3
	 * pixels. Overlays produced while drawing are painted straight onto the bitmap.
	 */
	Bitmap renderShield(JSONObject jsonObj) throws JSONException {
        LineString lineStrings[] = parseCoordinates(jsonObj, 0.5, 0, 0);
        int top = 0;
        int bottom = 0;
        int left = 0;
        int right = 0;
        boolean first = true;

        for(LineString lineString : lineStrings) {
        	for(LineStringElement lineStringElement : lineString.elements) {
        		if(lineStringElement.command != LineCommand.COMMAND_ARC_CW &&
        			lineStringElement.command != LineCommand.COMMAND_ARC_ACW)
        		{
        			int x = (int)lineStringElement.x;
        			int y = (int)lineStringElement.y;

        			// first lets the first non-arc point set all four bounds; with no such point
        			// the bitmap is only two borders wide.
        			if(first || x < left) left = x;
        			if(first || x > right) right = x;
        			if(first || y < top) top = y;
        			if(first || y > bottom) bottom = y;
        			first = false;
        		}
        	}
        }

        // Starts at 1.0 so thin strokes still get a border; optDouble gives NaN for a missing key,
        // and NaN never compares greater.
        double lineWidth = 1.0;
        JSONArray styles = parseStyles(jsonObj);
        int len = styles.length();

        for(int i = 0; i < len; i++) {
        	JSONObject style = styles.getJSONObject(i);
        	double curLineWidth = style.optDouble("computedSize");

        	if(curLineWidth > lineWidth) {
        		lineWidth = curLineWidth;
        	}
        }

        int border = (int)Math.ceil(lineWidth / 2) + 1;
        Bitmap bitmap = Bitmap.createBitmap(right - left + 2*border, bottom - top + 2*border, Bitmap.Config.ARGB_8888);
        Canvas canvas;

        try {
            canvas = new Canvas(bitmap);
            // Moves the top-left corner of the bounding box to (border, border) so the geometry
            // lands inside the padding.
            canvas.translate(-left + border, -top + border);
	        // Scale 1.0 and no translation because the points were already scaled when parsed; no
	        // background is filled, so the bitmap stays transparent outside the shapes.
	        ArrayList<Overlay> temp = renderPTV(lineStrings, styles, jsonObj, 1.0, 0, 0, canvas, false);

	        // Labels inside a shield are painted immediately instead of being returned, as the
	        // result is a finished bitmap.
	        for(Overlay overlay : temp) {
	        	overlay.paint(canvas, 1.0f);
	        }
        } catch(JSONException e) {
        	// The bitmap is recycled to free its pixel memory, since no caller will receive it,
        	// and the exception is passed on unchanged.
        	bitmap.recycle();
        	throw(e);
        } catch(RuntimeException e) {
        	bitmap.recycle();
        	throw(e);
        }

		return bitmap;
	}

    /**
     * Decodes the element string and draws elements in order, so later elements paint over earlier
     * ones. Polygons and lines go straight to the canvas through one shared Paint whose colour,
     * style, join, cap and effect are set per element; text elements only become overlays in the
     * returned list. lineStrings and styles must contain every decoded coordinate and style index,
     * and "t" must hold one name for each text element.
     */
    ArrayList<Overlay> renderPTV(LineString lineStrings[], JSONArray styles, JSONObject jsonObj, double scale, double translationX, double translationY, Canvas canvas, boolean drawBackground) throws JSONException {
        // A missing "e" yields an empty string, so nothing but the background is drawn and the
        // returned list is empty.
        String elements = jsonObj.optString("e");
        int length = elements.length();
        // Scales the 256-unit tile to CoordUtil.TILE_WIDTH pixels; the fill translations are the
        // tile translation in those pixels.
        float targetDensity = CoordUtil.TILE_WIDTH / 256.0f;
        double fillXTranslation = translationX * targetDensity;
        double fillYTranslation = translationY * targetDensity;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.FILL);

        if(drawBackground) {
	        paint.setColor(mBackgroundColor);
	        // The background covers exactly one tile, 256 * targetDensity pixels on each side.
	        int ts = (int)(256.0f * targetDensity);
	        canvas.drawRect(new Rect(0, 0, ts, ts), paint);
        }

        JSONArray labelTexts = jsonObj.optJSONArray("t");
        ElementParseState parseState = ElementParseState.LOOKING_FOR_TYPE;
		int type = 0;
        boolean negateCoordIndexDelta = false;
        boolean negateStyleIndexDelta = false;
        int coordIndexDelta = 1;
        int styleIndexDelta = 1;
        // Both running indices start at -1 so the default delta of 1 selects entry 0 for the first
        // element; they then carry over from element to element.
        int lastCoordIndex = -1;
        int lastStyleIndex = -1;
        // Advances once per text element, disabled or not, so the names in "t" stay aligned with
        // the text elements.
        int nextTextNameIdx = 0;
        ArrayList<Overlay> outlines = new ArrayList<Overlay>();

        // each element is a lower-case type letter, optionally followed by a style index delta and a coordinate index delta
        for(int i = 0; i < length; i++) {
            int c = elements.charAt(i);

            boolean elementComplete = false;

            // Worked example for "plAB": 'p' is followed by 'l', which is no sign letter, so 'p'
            // completes with both deltas 1 (style 0, line string 0) and 'l' is read again as a
            // type; then 'A' gives style delta 0 and 'B' starts coordinate delta 1 at the end of
            // the string, so 'l' uses style 0 and line string 1.
            switch(parseState) {
                // Reached only after a style delta; A to J set a first digit 0 to 9, K to S a
                // first digit 1 to 9 with a minus sign, and any other character ends the element
                // and is read again as the next type.
                case LOOKING_FOR_COORD_INDEX_SIGN: {
                    if(c >= 65 && c <= 74) {
                        coordIndexDelta = c - 65;

                        if(i < length - 1) {
                            parseState = ElementParseState.LOOKING_FOR_COORD_INDEX;
                        }
                        else {
                            elementComplete = true;
                        }
                    }
                    else if(c >= 75 && c <= 83) {
                        coordIndexDelta = c - 74;
                        negateCoordIndexDelta = true;

                        if(i < length - 1) {
                            parseState = ElementParseState.LOOKING_FOR_COORD_INDEX;
                        }
                        else {
                            elementComplete = true;
                        }
                    }
                    else {
                        parseState = ElementParseState.LOOKING_FOR_TYPE;
                        i--;
                        elementComplete = true;
                    }

                    break;
                }
                // Digits extend the coordinate delta in base 10, e.g. "B2" gives 12; the first
                // non-digit ends the element and is read again.
                case LOOKING_FOR_COORD_INDEX: {
                    if(c >= 48 && c <= 57) {
                        int digitValue = c - 48;
                        coordIndexDelta = coordIndexDelta*10 + digitValue;

                        if(i >= length - 1) {
                            elementComplete = true;
                        }
                    }
                    else {
                        parseState = ElementParseState.LOOKING_FOR_TYPE;
                        i--;
                        elementComplete = true;
                    }

                    break;
                }
                // The first character after a type letter; anything but a sign letter completes
                // the element with both deltas left at 1.
                case LOOKING_FOR_STYLE_INDEX_SIGN: {
                    if(c >= 65 && c <= 74) {
                        styleIndexDelta = c - 65;

                        if(i < length - 1) {
                            parseState = ElementParseState.LOOKING_FOR_STYLE_INDEX;
                        }
                        else {
                            elementComplete = true;
                        }
                    }
                    else if(c >= 75 && c <= 83) {
                        styleIndexDelta = c - 74;
                        negateStyleIndexDelta = true;

                        if(i < length - 1) {
                            parseState = ElementParseState.LOOKING_FOR_STYLE_INDEX;
                        }
                        else {
                            elementComplete = true;
                        }
                    }
                    else {
                        parseState = ElementParseState.LOOKING_FOR_TYPE;
                        i--;
                        elementComplete = true;
                    }

                    break;
                }
                // A sign letter after the style digits starts the coordinate delta instead of
                // ending the element, and i-- hands that same letter to
                // LOOKING_FOR_COORD_INDEX_SIGN.
                case LOOKING_FOR_STYLE_INDEX: {
                    if(c >= 48 && c <= 57) {
                        int digitValue = c - 48;
                        styleIndexDelta = styleIndexDelta*10 + digitValue;

                        if(i >= length - 1) {
                            elementComplete = true;
                        }
                    }
                    else if((c >= 65 && c <= 74) || (c >= 75 && c <= 83)) {
                        parseState = ElementParseState.LOOKING_FOR_COORD_INDEX_SIGN;
                        i--;
                    }
                    else {
                        parseState = ElementParseState.LOOKING_FOR_TYPE;
                        i--;
                        elementComplete = true;
                    }

                    break;
                }
                // Only lower-case letters start an element; other characters met in this state are
                // skipped. Deltas and signs are reset so each element defaults to advancing both
                // indices by one.
                case LOOKING_FOR_TYPE: {
                    if(c >= 97 && c <= 122) {
                        type = c;
                        coordIndexDelta = 1;
                        styleIndexDelta = 1;
                        negateCoordIndexDelta = false;
                        negateStyleIndexDelta = false;

                        if(i < length - 1) {
                            parseState = ElementParseState.LOOKING_FOR_STYLE_INDEX_SIGN;
                        }
                        else {
                            elementComplete = true;
                        }
                    }

                    break;
                }
            }

            // Signs are applied only now because the magnitude is built digit by digit, e.g. "K5"
            // builds 15 and then becomes -15.
            if(elementComplete) {
                if(negateCoordIndexDelta) {
                    coordIndexDelta = -coordIndexDelta;
                }

                if(negateStyleIndexDelta) {
                    styleIndexDelta = -styleIndexDelta;
                }

                lastCoordIndex += coordIndexDelta;
                lastStyleIndex += styleIndexDelta;
                // optJSONObject returns null for an index outside the array, so each decoded style
                // index must land inside styles.
                JSONObject style = styles.optJSONObject(lastStyleIndex);
                boolean disabled = style.optBoolean("disabled");

                // Type letters other than p, l and t still advance both indices but draw nothing.
                if(type == 112) { // polygon
                    if(!disabled) {
                        paint.setColor(style.optInt("parsedColor"));
                        paint.setStyle(Paint.Style.FILL);
                        // drawPath fills each MOVETO-delimited group of the line string as its own
                        // Path.
                        LineString lineString = lineStrings[lastCoordIndex];
                        lineString.drawPath(canvas, paint);
                    }
                }
                else if(type == 108) { // line
                    if(!disabled) {
                        paint.setColor(style.optInt("parsedColor"));
                        paint.setStyle(Paint.Style.STROKE);
                        // The precomputed names are upper-case, e.g. "round" becomes "ROUND", so
                        // valueOf finds the Paint.Join and Paint.Cap constants; any other name
                        // throws IllegalArgumentException.
                        Paint.Join join = Paint.Join.valueOf(style.optString("computedLineJoin"));
                        paint.setStrokeJoin(join);
                        Paint.Cap cap = Paint.Cap.valueOf(style.optString("computedLineCap"));
                        paint.setStrokeCap(cap);

                        DashPathEffect dpe = null;

                        // The effect was built and cached by preprocessStyles under the same raw
                        // string; a cache miss sets no effect and leaves the line solid.
                        if(style.has("d")) {
                            String dasharray = style.optString("d");

                            synchronized(mDashCache) {
                                dpe = mDashCache.get(dasharray);
                            }

                            paint.setPathEffect(dpe);
                        }

                        float width = (float)(scale * style.optDouble("computedSize"));

                        // Sizes are density-scaled by preprocessStyles and tile-scaled here;
                        // anything under 0.4 pixels is raised to 0.4, e.g. computedSize 0.5 at
                        // scale 0.5 gives 0.25 and draws at 0.4.
                        if(width < 0.4f) width = 0.4f;

                        float offset = (float)(scale*style.optDouble("computedOffset"));
                        // A non-zero offset makes addToPath shift the line sideways by offset
                        // pixels; the style's raw "o" then also sets how many trailing pieces are
                        // held back for trimming.
                        double offsetLength = offset == 0.0f ? 0.0 : style.optDouble("o");
                        paint.setStrokeWidth(width);
                        LineString lineString = lineStrings[lastCoordIndex];
                        Path path = new Path();
                        lineString.addToPath(path, offset, offsetLength);
                        canvas.drawPath(path, paint);

                        // The shared Paint is reset before the next element: the dash effect is
                        // cleared and join and cap go back to MITER and BUTT, not to the ROUND
                        // values set at the start.
                        if(dpe != null)
                        	paint.setPathEffect(null);

                        paint.setStrokeJoin(Paint.Join.MITER);
                        paint.setStrokeCap(Paint.Cap.BUTT);
                    }
                }
                else if(type == 116) { // text
                    if(disabled) {
                    	nextTextNameIdx++;
                    	continue;
                    }

                    float textSize = (float)(style.optDouble("computedSize")*scale);
     				int entryColor = style.optInt("parsedColor");
    				int haloColor = style.optInt("parsedHaloColor");
                    // The halo is stroked, and a stroke reaches half its width to each side, so
                    // doubling the radius lets the halo extend the full radius beyond the glyph
                    // outline; a missing radius gives 0 and no halo Paint.
                    float haloRadius = (float)(style.optDouble("computedHaloRadius", 0)*scale*2);

                    Paint textPaint = createTextPaint();
                    textPaint.setTextSize(textSize);
                    textPaint.setStyle(Paint.Style.FILL);
                    textPaint.setColor(entryColor);

                    Paint haloTextPaint;

                    if(haloRadius > 0) {
                        haloTextPaint = createTextPaint();
                        haloTextPaint.setTextSize(textSize);
                        haloTextPaint.setStyle(Paint.Style.STROKE);
                        haloTextPaint.setStrokeWidth(haloRadius);
                        haloTextPaint.setColor(haloColor);
                    }
                    else {
                        haloTextPaint = null;
                    }

                    // getString throws JSONException once the names in "t" run out.
                    String name = labelTexts.getString(nextTextNameIdx++);
                    LineString lineString = lineStrings[lastCoordIndex];
                    ArrayList<LineStringElement> lineStringElements = lineString.elements;
                    int numElements = lineStringElements.size();
                    Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
                    // The two modes never overlap: placeAlongShape needs two points and at least
                    // two characters, while placeAtLabelPoints needs twice as many points as
                    // characters, which with two points means one character.
                    boolean placeAlongShape = numElements == 2 && name.length() > 1;
                    boolean placeAtLabelPoints = numElements == name.length() * 2;

                    if(placeAtLabelPoints) {
                    	// An empty name on an empty line string matches placeAtLabelPoints and is
                    	// skipped here.
                    	if(name.length() == 0) continue;

                        // The first half of the line string gives one position per letter, the
                        // second half one direction vector per letter.
                        float letterX[] = new float[name.length()];
                        float letterY[] = new float[name.length()];
                        float letterRotation[] = new float[name.length()];
                        double left = 0;
                        double right = 0;
                        double top = 0;
                        double bottom = 0;

                        for(int j = 0; j < letterX.length; j++) {
                            LineStringElement letterPos = lineStringElements.get(j);
                            // Positions are shifted by the fill translation and halved, the same
                            // mapping used by the other placements.
                            double lx = ((double)letterPos.x + fillXTranslation) / 2.0;
                            double ly = ((double)letterPos.y + fillYTranslation) / 2.0;

                            letterPos = lineStringElements.get(j + letterX.length);
                            double nextLetterX = ((double)letterPos.x - fillXTranslation) / scale;
                            double nextLetterY = ((double)letterPos.y - fillYTranslation) / scale;
                	        // The direction has the translation removed and the scale divided out;
                	        // -atan2(dx, dy) in degrees gives 0 for (0, 1) and -90 for (1, 0).
                	        double letterRot = -Math.atan2(nextLetterX, nextLetterY);

                            if(j == 0) {
                                left = right = lx;
                                top = bottom = ly;
                            }
                            else {
                                if(lx < left) left = lx;
                                if(lx > right) right = lx;
                                if(ly < top) top = ly;
                                if(ly > bottom) bottom = ly;
                            }

                            letterX[j] = (float)lx;
                            letterY[j] = (float)ly;
                            letterRotation[j] = (float)(180.0 * letterRot / Math.PI);
                        }

                		// The box covers all letter positions padded by one text size on each
                		// side.
                		RectF boundingBox = new RectF((float)left - textSize, (float)top - textSize, (float)right + textSize, (float)bottom + textSize);
                        PathTextOverlay pto = new PathTextOverlay(boundingBox, name, textPaint, haloTextPaint, letterX, letterY, letterRotation);
                        outlines.add(pto);
                    }
                    else {
	                    LineStringElement elementAtStartOfLine = lineStringElements.get(0);
	                    double showBearing;
	
	                    if(placeAlongShape) {
	                        LineStringElement elementAtEndOfLine = lineStringElements.get(numElements - 1);
	                        double startLineX = ((double)elementAtStartOfLine.x + fillXTranslation) / 2.0;
	                        double startLineY = ((double)elementAtStartOfLine.y + fillYTranslation) / 2.0;
	                        double endLineX = ((double)elementAtEndOfLine.x + fillXTranslation) / 2.0;
	                        double endLineY = ((double)elementAtEndOfLine.y + fillYTranslation) / 2.0;
	                        double cx = endLineX - startLineX;
	                        double cy = endLineY - startLineY;
	                        // The same angle as atan2(cy, cx) up to a full turn: the direction
	                        // from the first point to the last, e.g. 0 degrees when the end lies
	                        // to the right and 90 when it lies below.
	                        showBearing = Math.PI / 2 - Math.atan2(cx, cy);
	                        float left = (float)Math.min(startLineX, endLineX) - textSize;
	                        float right = (float)Math.max(startLineX, endLineX) + textSize;
	                        float top = (float)Math.min(startLineY, endLineY) - textSize;
	                        float bottom = (float)Math.max(startLineY, endLineY) + textSize;
	                		RectF boundingBox = new RectF(left, top, right, bottom);
	                        RotatedTextOverlay rto = new RotatedTextOverlay(boundingBox, name, textPaint, haloTextPaint, (float)startLineX, (float)startLineY, (float)(180.0 * showBearing / Math.PI));
	                        outlines.add(rto);
	                    }
	                    else {
	                    	SimpleTextOverlay sto = null;
	
	                        // Single-point placement: the label is centred horizontally on the
	                        // first point.
	                        float centerX = (float)((double)elementAtStartOfLine.x + fillXTranslation) / 2.0f;
	                        float centerY = (float)((double)elementAtStartOfLine.y + fillYTranslation) / 2.0f;
	
	                        int lineCount = 1;
	                        int nameLen = name.length();
	
	                        // Each newline adds one line to the height; the width is still
	                        // measured over the whole string.
	                        for(int j = 0; j < nameLen; j++) {
	                            int nameChar = (int)name.charAt(j);
	
	                            if(nameChar == '\n') {
	                                lineCount++;
	                            }
	                        }
	
	                        float labelWidth = textPaint.measureText(name);
	                        float labelHeight = lineCount * textSize + fontMetrics.leading*(lineCount - 1);
	
	                        float left = centerX - 0.5f*labelWidth;
	                        // bottom2 is the y coordinate handed to the overlay. With one 20-pixel
	                        // line and a font ascent of -18, labelHeight is 20 and bottom2 =
	                        // centerY - 10 + 36 - 20 = centerY + 6.
	                        float bottom2 = centerY - 0.5f*labelHeight - fontMetrics.ascent*2.0f - textSize;
	
	                        // A "u" value adds a symbol or shield centred on the point, with the
	                        // text at the same left and bottom2 as a plain label.
	                        String u = style.optString("u", null);
	                        if(u != null) {
	                            // px is a target density for Bitmap.getScaledWidth: shield bitmaps
	                            // are stamped with density 160 * targetDensity, so at scale 1.0
	                            // they draw at their pixel size and at scale 2.0 at twice that.
	                            int px = (int)Math.round(scale*targetDensity*160.0);
	                            Bitmap bitmap;
	
	                            // A value starting with "{" is a vector shield description; the
	                            // lock is held across the lookup and the render, so each distinct
	                            // text is rendered only once.
	                            if(u.startsWith("{")) {
	                            	synchronized(mVectorShieldCache) {
	                            		bitmap = mVectorShieldCache.get(u);

		                            	if(bitmap == null) {
		                            		// A JSONException from renderShield leaves the cache
		                            		// unchanged and ends this tile's rendering.
		                            		bitmap = renderShield(new JSONObject(u));
		                            		bitmap.setDensity((int)Math.round(160.0f*targetDensity));
		                            		mVectorShieldCache.put(u, bitmap);
		                            	}
	                            	}
	                            }
	                            else {
	                            	bitmap = mSymbolProvider.getSymbol(px, u);
	                            }

	                            if(bitmap != null) {
	                            	int bitmapScaledWidth = bitmap.getScaledWidth(px);
	                            	int bitmapScaledHeight = bitmap.getScaledHeight(px);
	                                // The bitmap rectangle is centred on the point and doubles as
	                                // the overlay's bounding box.
	                                int bitmapLeft = (int)Math.round(centerX - (double)bitmapScaledWidth*0.5);
	                                int bitmapTop = (int)Math.round(centerY - (double)bitmapScaledHeight*0.5);
	                                int bitmapRight = bitmapLeft + Math.round(bitmapScaledWidth);
	                                int bitmapBottom = bitmapTop + Math.round(bitmapScaledHeight);
	                                RectF boundingBox = new RectF(bitmapLeft, bitmapTop, bitmapRight, bitmapBottom);
	                                sto = new BitmapAndTextOverlay(boundingBox, bitmap, boundingBox, name, textPaint, haloTextPaint, left, bottom2);
	                            }
	                        }

	                        if(sto == null) {
	                            // Font metric ascent is negative, so top lies above bottom2.
	                            float top = bottom2 + fontMetrics.ascent + fontMetrics.bottom - fontMetrics.descent;
	                            float right = left + labelWidth;
	                            RectF boundingBox = new RectF(left, top, right, bottom2);
	                            sto = new SimpleTextOverlay(boundingBox, name, textPaint, haloTextPaint, left, bottom2);
	                            sto.multiplyHeightFactorForLooseIntersection(1.5f);
	                        }

	                        outlines.add(sto);
	                    }
                    }
                }
            }
        }
        return outlines;
    }
	
	/**
	 * States of renderPTV's element parser; each state reads one character and may hand it to the
	 * next state with i--.
	 */
	private static enum ElementParseState {
		LOOKING_FOR_TYPE,
	    LOOKING_FOR_COORD_INDEX_SIGN,
	    LOOKING_FOR_COORD_INDEX,
	    LOOKING_FOR_STYLE_INDEX_SIGN,
	    LOOKING_FOR_STYLE_INDEX,
	}

    /**
     * States of the LineString parser, which reads a command, then an x delta and a y delta, each
     * with an optional sign letter.
     */
    private static enum LineParseState {
	    LOOKING_FOR_COMMAND,
	    LOOKING_FOR_SIGN_X,
	    LOOKING_FOR_X,
	    LOOKING_FOR_SIGN_Y,
	    LOOKING_FOR_Y,
	}

	/**
	 * States of parseIndexList.
	 */
	private static enum IndexListParseState {
		LOOKING_FOR_INDEX_SIGN,
		LOOKING_FOR_INDEX
	}

	/**
	 * Points of one colon-separated part of "c", each tagged with the command that reaches it. The
	 * running position and the running sign of each axis persist across all points of the string,
	 * so every delta is relative to the previous point, even across moves.
	 */
	private static class LineString {
		public ArrayList<LineStringElement> elements = new ArrayList<LineStringElement>();
		private int mLastX = 0;
		private int mLastY = 0;
		/**
		 * Flipped by each K to S letter and kept otherwise, so a run of negative deltas needs only
		 * one K to S letter followed by A to J letters.
		 */
		private boolean mLastDeltaXNegative = false;
		private boolean mLastDeltaYNegative = false;

		/**
		 * Worked example at scale 1 with no translation: "B2C3L4A5" reads 'B' as an implicit
		 * MOVETO with x delta 12 and y delta 23, giving (12, 23); 'L' then makes a LINETO and
		 * flips the x sign, so "L4" is -24 and "A5" is 5, giving (-12, 28). Both points are
		 * finally multiplied by targetDensity.
		 */
		public LineString(String coordinateString, double scale, double translationX, double translationY) {
	        LineParseState parseState = LineParseState.LOOKING_FOR_COMMAND;
			int length = coordinateString.length();
			LineCommand command = LineCommand.COMMAND_MOVETO;
			int deltaX = 0;
			int deltaY = 0;
			// A digit run in command position sets this divisor for all later points, e.g. "10"
			// makes a raw position of 25 mean 2.5.
			int deltaScale = 1;
			double targetDensity = CoordUtil.TILE_WIDTH / 256.0;
			boolean lastCommandInternalMoveTo = false;

			for(int i = 0; i < length; i++) {
				int c = coordinateString.charAt(i);
				boolean coordinateComplete = false;

	            switch(parseState) {
	                case LOOKING_FOR_COMMAND: {
	                    if(c == 44) { // ',' starts a MOVETO
	                        command = lastCommandInternalMoveTo ? LineCommand.COMMAND_INTERNAL_MOVETO : LineCommand.COMMAND_MOVETO;
	                        // The flag from a preceding 'c' is consumed here, so it affects only
	                        // the next ','.
	                        lastCommandInternalMoveTo = false;

	                        // A ',' at the very end adds one more point at the current position,
	                        // because both deltas are reset to 0 below.
	                        if(i < length - 1) {
	                            parseState = LineParseState.LOOKING_FOR_SIGN_X;
	                        }
	                        else {
	                            coordinateComplete = true;
	                        }
	                    }
	                    else if(c == 99) { // 'c' turns the next MOVETO into an INTERNAL_MOVETO
	                        lastCommandInternalMoveTo = true;
	                    }
	                    else if(c == 97) { // clockwise arc
	                        command = LineCommand.COMMAND_ARC_CW;

	                        if(i < length - 1) {
	                            parseState = LineParseState.LOOKING_FOR_SIGN_X;
	                        }
	                        else {
	                            coordinateComplete = true;
	                        }
	                    }
	                    else if(c == 98) { // anti-clockwise arc
	                        command = LineCommand.COMMAND_ARC_ACW;

	                        if(i < length - 1) {
	                            parseState = LineParseState.LOOKING_FOR_SIGN_X;
	                        }
	                        else {
	                            coordinateComplete = true;
	                        }
	                    }
	                    else if((c >= 65 && c <= 74) || (c >= 75 && c <= 83)) {
	                        // A sign letter in command position starts a coordinate without a
	                        // command letter: the first point of the string becomes a MOVETO,
	                        // later ones LINETOs.
	                        command = elements.size() == 0 ? LineCommand.COMMAND_MOVETO : LineCommand.COMMAND_LINETO;

	                        parseState = LineParseState.LOOKING_FOR_SIGN_X;
	                        i--;
	                    }
	                    else if(c >= 48 && c <= 57) {
	                        int digitValue = c - 48;

	                        while(i < (length - 1)) {
	                            c = coordinateString.charAt(i + 1);

	                            if(c >= 48 && c <= 57) {
	                                digitValue = digitValue*10 + (c - 48);
	                                i++;
	                            }
	                            else {
	                                break;
	                            }
	                        }

	        				deltaScale = digitValue;
	                    }

	        			// Every character read in command state clears both deltas, so each
	        			// coordinate starts from zero.
	        			deltaX = 0;
	        			deltaY = 0;

	                    break;
	                }
	                case LOOKING_FOR_SIGN_X: {
	                    if(c >= 65 && c <= 74) {
	                        deltaX = c - 65;

	                        if(i < length - 1) {
	                            parseState = LineParseState.LOOKING_FOR_X;
	                        }
	                        else {
	                            coordinateComplete = true;
	                        }
	                    }
	                    else if(c >= 75 && c <= 83) {
	                        // Unlike the index lists, K to S flip the running sign here instead of
	                        // marking only this delta negative.
	                        mLastDeltaXNegative = !mLastDeltaXNegative;
	                        deltaX = c - 74;

	                        if(i < length - 1) {
	                            parseState = LineParseState.LOOKING_FOR_X;
	                        }
	                        else {
	                            coordinateComplete = true;
	                        }
	                    }
	                    else {
	                        // Without a sign letter the previous sign carries over and any digits
	                        // form the whole delta; an absent x gives delta 0.
	                        parseState = LineParseState.LOOKING_FOR_X;
	                        i--;
	                    }

	                    break;
	                }
	                case LOOKING_FOR_X: {
	                    if(c >= 48 && c <= 57) {
	                        deltaX = deltaX*10 + (c - 48);

	                        if(i >= length - 1) {
	                            coordinateComplete = true;
	                        }
	                    }
	                    else {
	                        // The first non-digit ends x and is read again as the y sign.
	                        parseState = LineParseState.LOOKING_FOR_SIGN_Y;
	                        i--;
	                    }

	                    break;
	                }
	                case LOOKING_FOR_SIGN_Y: {
	                    if(c >= 65 && c <= 74) {
	                        deltaY = c - 65;

	                        if(i < length - 1) {
	                            parseState = LineParseState.LOOKING_FOR_Y;
	                        }
	                        else {
	                            coordinateComplete = true;
	                        }
	                    }
	                    else if(c >= 75 && c <= 83) {
	                        mLastDeltaYNegative = !mLastDeltaYNegative;
	                        deltaY = c - 74;

	                        if(i < length - 1) {
	                            parseState = LineParseState.LOOKING_FOR_Y;
	                        }
	                        else {
	                            coordinateComplete = true;
	                        }
	                    }
	                    else {
	                        parseState = LineParseState.LOOKING_FOR_Y;
	                        i--;
	                    }

	                    break;
	                }
	                case LOOKING_FOR_Y: {
	                    if(c >= 48 && c <= 57) {
	                        deltaY = deltaY*10 + (c - 48);

	                        if(i >= length - 1) {
	                            coordinateComplete = true;
	                        }
	                    }
	                    else {
	                        parseState = LineParseState.LOOKING_FOR_COMMAND;
	                        i--; // the next character needs to be interpreted as a command
	                        coordinateComplete = true; // we found a complete coordinate
	                    }

	                    break;
	                }
	            }

	            // mLastX and mLastY stay in integer raw units and are divided only when converted
	            // below, so no rounding builds up across deltas.
	            if(coordinateComplete) {
	                if(mLastDeltaXNegative) {
	                	deltaX = -deltaX;
	                }

	                if(mLastDeltaYNegative) {
	                	deltaY = -deltaY;
	                }

	                deltaX += mLastX;
	                deltaY += mLastY;
	                mLastX = deltaX;
	                mLastY = deltaY;

	                double x = deltaX;
	                double y = deltaY;

	                // Raw position divided by the divisor, then the tile scale and translation,
	                // then targetDensity, e.g. raw 30 with divisor 10, scale 2 and translation 5
	                // gives (3 * 2 + 5) * targetDensity = 11 * targetDensity.
	                x = (x / deltaScale) * scale + translationX;
		            y = (y / deltaScale) * scale + translationY;
		            LineStringElement lineStringElement = new LineStringElement((float)(x * targetDensity), (float)(y * targetDensity), command);
	                elements.add(lineStringElement);
	            }
			}
        }

		/**
		 * Adds the line string to path for stroking. With strokeWidth 0 the points are joined as
		 * they are. Otherwise each segment is shifted sideways by strokeWidth pixels, passed
		 * through addToLineStack so overlapping shifted segments are trimmed at their crossings,
		 * and emitted once more than previousNumPieces pieces are pending; strokeWidthRatio 1.5
		 * keeps 2 * ceil(1.5) = 4 pieces back. All pending pieces are flushed at each move and at
		 * the end.
		 */
		public void addToPath(Path path, float strokeWidth, double strokeWidthRatio) {
			// true while nothing has been drawn since the last MOVETO
			boolean startOver = false;
			ArrayList<float[]> lineList = null;
			int previousNumPieces = 0;

			if(strokeWidth != 0.0f) {
				lineList = new ArrayList<float[]>();
				previousNumPieces = 2*(int)Math.ceil(Math.abs(strokeWidthRatio));
			}

			float lastX = 0.0f;
			float lastY = 0.0f;
			boolean start2ndPiece = false;

			for(int i = 0; i < elements.size(); i++) {
				LineStringElement point = elements.get(i);

				switch(point.command) {
					case COMMAND_ARC_CW:
					case COMMAND_ARC_ACW: {
						// An arc element holds the arc centre; the arc is drawn when the following
						// LINETO supplies its end point.
						start2ndPiece = true;
						break;
					}
					case COMMAND_LINETO: {
						if(start2ndPiece) {
							start2ndPiece = false;
							float endX = point.x;
							float endY = point.y;
							// The start is the point two elements back, so an arc element must
							// follow a point and be followed by a LINETO; the radius is the
							// distance from start to centre.
							LineStringElement startPoint = elements.get(i - 2);
							point = elements.get(i - 1);
							float radius = (float)Math.hypot(startPoint.x - point.x, startPoint.y - point.y);
							RectF rect = new RectF(point.x - radius, point.y - radius, point.x + radius, point.y + radius);
							float startAngle = (float)(180.0 * (Math.atan2(startPoint.y - point.y , startPoint.x - point.x))/ Math.PI);
	                        // Sweep is the clockwise on-screen angle from start to end, 0 to 360.
	                        // Example: start at 0 degrees and end at 90 gives 90 for ARC_CW and 90
	                        // - 360 = -270 for ARC_ACW; a zero sweep becomes a full circle, 360 or
	                        // -360.
	                        float sweepAngle = (360.0f + (float)(180.0 * (Math.atan2(endY - point.y, endX - point.x)) / Math.PI) - startAngle) % 360.0f;

	                        if(point.command == LineCommand.COMMAND_ARC_CW) {
	                        	if(sweepAngle == 0.0f) sweepAngle = 360.0f;
	                        }
	                        else {
	                        	sweepAngle -= 360.0f;
	                        }

	                        path.arcTo(rect, startAngle, sweepAngle);
							startOver = false;
						}
						else {
							if(strokeWidth != 0.0f) {
								double checkXLen = point.x - lastX;
								double checkYLen = point.y - lastY;
								double checkLen = Math.hypot(checkXLen, checkYLen);

								// Zero-length segments have no direction and are skipped.
								if(checkLen == 0.0) break;

								float pointOffsetX = (float)(-checkYLen/checkLen*strokeWidth);
								float pointOffsetY = (float)(checkXLen / checkLen * strokeWidth);

								// The normal (-dy, dx) / len times strokeWidth is subtracted, so a
								// segment from (0,0) to (10,0) with strokeWidth 2 becomes (0,-2)
								// to (10,-2).
								addToLineStack(lineList, lastX - pointOffsetX, lastY - pointOffsetY, point.x - pointOffsetX, point.y - pointOffsetY, false);

								int length = lineList.size();

								// Only pieces older than the newest previousNumPieces are emitted,
								// so the newest can still be trimmed by later segments.
								if(length > previousNumPieces) {
									renderLineStack(path, lineList, length - previousNumPieces, startOver);
									startOver = false;
								}

								lastX = point.x;
								lastY = point.y;
							}
							else {
								path.lineTo(point.x, point.y);
								startOver = false;
							}
						}

						break;
					}
					case COMMAND_INTERNAL_MOVETO:
					case COMMAND_MOVETO: {
						if(strokeWidth == 0.0f) {
							// A move straight after a move adds a zero-length segment at the lone
							// point so it still has content in the path.
							if(startOver) path.lineTo(lastX, lastY);
							path.moveTo(point.x, point.y);
						}
						else {
		        			// In offset mode the move adds nothing itself; the pending pieces are
		        			// flushed and renderLineStack starts the next group with its own
		        			// moveTo.
		        			int length = lineList.size();

		        			if(length > 0) {
		        				renderLineStack(path, lineList, length, startOver);
		        			}
						}

						lastX = point.x;
						lastY = point.y;
						startOver = true;
						start2ndPiece = false;
						break;
					}
				}
			}

			// Final flush, handled the same way as a move.
			if(strokeWidth == 0.0f) {
				if(startOver) path.lineTo(lastX, lastY);
			}
			else {
    			int length = lineList.size();

    			if(length > 0) {
    				renderLineStack(path, lineList, length, startOver);
    			}
			}
		}

		/**
		 * Fills the line string: each MOVETO draws the current Path and starts a new one, while
		 * INTERNAL_MOVETO opens another subpath inside the same Path so both are filled together.
		 * The first element must be a MOVETO, because only that case creates a Path.
		 */
		public void drawPath(Canvas canvas, Paint paint) {
			Path path = null;
			// Stays true until the first MOVETO, so no empty Path is drawn.
			boolean startOver = true;
			// true while nothing has been drawn since the last move
			boolean justMoved = false;
			float lastX = 0.0f;
			float lastY = 0.0f;
			boolean start2ndPiece = false;

			for(int i = 0; i < elements.size(); i++) {
				LineStringElement point = elements.get(i);

				switch(point.command) {
					case COMMAND_ARC_CW:
					case COMMAND_ARC_ACW: {
						start2ndPiece = true;
						break;
					}
					case COMMAND_LINETO: {
						// Arcs are computed exactly as in addToPath.
						if(start2ndPiece) {
							start2ndPiece = false;
							float endX = point.x;
							float endY = point.y;
							LineStringElement startPoint = elements.get(i - 2);
							point = elements.get(i - 1);
							float radius = (float)Math.hypot(startPoint.x - point.x, startPoint.y - point.y);
							RectF rect = new RectF(point.x - radius, point.y - radius, point.x + radius, point.y + radius);
							float startAngle = (float)(180.0 * (Math.atan2(startPoint.y - point.y , startPoint.x - point.x))/ Math.PI);
	                        float sweepAngle = (360.0f + (float)(180.0 * (Math.atan2(endY - point.y, endX - point.x)) / Math.PI) - startAngle) % 360.0f;

	                        if(point.command == LineCommand.COMMAND_ARC_CW) {
	                        	if(sweepAngle == 0.0f) sweepAngle = 360.0f;
	                        }
	                        else {
	                        	sweepAngle -= 360.0f;
	                        }

	                        path.arcTo(rect, startAngle, sweepAngle);
						}
						else {
							path.lineTo(point.x, point.y);
						}
						justMoved = false;
						break;
					}
					case COMMAND_INTERNAL_MOVETO: {
						if(justMoved) path.lineTo(lastX, lastY);
						lastX = point.x;
						lastY = point.y;
						path.moveTo(point.x, point.y);
						justMoved = true;
						start2ndPiece = false;
						break;
					}
					case COMMAND_MOVETO: {
						if(!startOver) {
							if(justMoved) path.lineTo(lastX, lastY);
							canvas.drawPath(path, paint);
						}

						startOver = false;
						path = new Path();
						lastX = point.x;
						lastY = point.y;
						path.moveTo(point.x, point.y);
						justMoved = true;
						start2ndPiece = false;
						break;
					}
				}
			}

			if(!startOver) {
				if(justMoved) path.lineTo(lastX, lastY);
				canvas.drawPath(path, paint);
			}
		}

		/**
		 * Appends the segment (x1,y1)-(x2,y2) to a chain of pieces stored as {x1, y1, x2, y2}. If
		 * the new segment crosses a pending piece, the earliest crossed piece is cut at the
		 * crossing, every piece after it is dropped and the new segment starts at the crossing,
		 * cutting out the loop overlapping segments would form. Otherwise a bridging piece from
		 * the last end to the new start keeps the chain continuous; makeBend marks that bridge,
		 * which skips the last piece because it shares its end point.
		 */
		private void addToLineStack(ArrayList<float[]> lineStack, float x1, float y1, float x2, float y2, boolean makeBend) {
			int previousNumPieces = lineStack.size();
			int loopLen = makeBend ? previousNumPieces - 1 : previousNumPieces;
			boolean connected = false;

			if(loopLen > 0) {
				float lineXOffset = x2 - x1;
				float lineYOffset = y2 - y1;
				int j;

				for(j = 0; j < loopLen; j++) {
					float point[] = lineStack.get(j);
					float checkXOffset = point[2] - point[0];
					float checkYOffset = point[3] - point[1];
					// Parametric intersection: r locates the crossing along the new segment and s
					// along the piece, both 0 to 1 with 0.001 slack; parallel lines give devisor 0
					// and never connect. Example: piece (0,0)-(10,0) and new segment (5,-5)-(5,5)
					// give devisor -100 and r = s = 0.5, so the piece ends at (5,0) and the new
					// piece runs (5,0)-(5,5).
					float devisor = lineXOffset*checkYOffset - checkXOffset*lineYOffset;
					float r = 0.0f;

					if(devisor != 0.0f) {
						float u = x1 - point[0];
						float v = y1 - point[1];
						r = (checkXOffset*v - checkYOffset*u) / devisor;

						if(r > -0.001 && r < 1.001) {
							float s = (v*lineXOffset - u*lineYOffset) / devisor;

							if(s > -0.001 && s < 1.001) {
								connected = true;
							}
						}
					}

					if(connected) {
						x1 += r*lineXOffset;
						y1 += r*lineYOffset;

						// A crossing at the piece's start leaves nothing of it, so j-- makes the
						// removal below drop that piece as well.
						if(x1 == point[0] && y1 == point[1]) {
							j--;
						}
						else {
							point[2] = x1;
							point[3] = y1;
						}

						// Drops every piece after index j, e.g. with five pieces and j = 1 three
						// are removed.
						if(j < previousNumPieces - 1) {
							for(int k = 0; k < previousNumPieces - 1 - j; k++) {
								lineStack.remove(j + 1);
							}
						}

						break;
					}
				}

				// No crossing: the gap from the last piece's end to the new start is bridged
				// unless they already meet.
				if(!makeBend && !connected) {
					float point[] = lineStack.get(previousNumPieces - 1);

					if(point[2] != x1 || point[3] != y1) {
						addToLineStack(lineStack, point[2], point[3], x1, y1, true);
					}
				}
			}

			// Zero-length results, such as a segment trimmed down to its end point, are not
			// stored.
			if(x1 != x2 || y1 != y2) {
				lineStack.add(new float[] { x1, y1, x2, y2 });
			}
		}

		/**
		 * Pops numPieces from the front of the stack into path as lineTo calls; only the first
		 * gets a moveTo, and only when startOver is set, because consecutive pieces share end
		 * points.
		 */
		private void renderLineStack(Path path, ArrayList<float[]> lineStack, int numPieces, boolean startOver) {
			for(int i = 0; i < numPieces; i++) {
				float point[] = lineStack.get(0);

				if(startOver && i == 0) {
					path.moveTo(point[0], point[1]);
				}

				path.lineTo(point[2], point[3]);
				lineStack.remove(0);
			}
		}
	}

	/**
	 * One decoded point with the command that reaches it; for arc commands the point is the arc
	 * centre.
	 */
	private static class LineStringElement {
		public LineStringElement(float x, float y, LineCommand command) {
			this.x = x;
			this.y = y;
			this.command = command;
		}

		public float x;
		public float y;
		public LineCommand command;
	}

    private static enum LineCommand {
    	COMMAND_MOVETO,
    	COMMAND_LINETO,
    	COMMAND_ARC_CW,
    	COMMAND_ARC_ACW,
    	COMMAND_INTERNAL_MOVETO // like MOVETO, but stays within the current path instead of starting a new one
    }

    /**
     * Parses "rgb(r,g,b)" or "rgba(r,g,b,a)" into an ARGB int with alpha given from 0.0 to 1.0,
     * e.g. "rgba(255,0,0,0.5)" gives alpha round(127.5) = 128, so 0x80FF0000; without a fourth
     * value alpha is 255. Input without '(' or with fewer than three components yields 0, fully
     * transparent. Components go through Integer.valueOf, so spaces around them throw
     * NumberFormatException.
     */
    private static int parseColorString(String colorString) {
	    String[] baseValues = colorString.split("\\(");

	    if(baseValues.length < 2) return 0;

	    String[] filterValues = baseValues[1].split("\\)");

	    if(filterValues.length < 1) return 0;

	    String[] rgba = filterValues[0].split(",");

	    if(rgba.length < 3) return 0;

	    int red = Integer.valueOf(rgba[0]);
	    int green = Integer.valueOf(rgba[1]);
	    int blue = Integer.valueOf(rgba[2]);
	    double alphaDouble = (rgba.length > 3) ? Double.valueOf(rgba[3]).doubleValue() : 1.0; // 0.0 to 1.0
	    int alphaInt = (int)Math.round(alphaDouble*255.0);
	    // Each component must already be 0 to 255 to stay within its own byte.
	    return (alphaInt << 24) | (red << 16) | (green << 8) | blue;
    }

	/**
	 * Each ':'-separated part of "c" becomes one LineString, so coordinate indices in "e" count
	 * these parts; a missing "c" gives an empty array.
	 */
	private static LineString[] parseCoordinates(JSONObject jsonObj, double scale, double translationX, double translationY) {
        String coordinates = jsonObj.optString("c", null);
        String[] lineStringStrings = coordinates == null ? new String[0] : coordinates.split(":");
        LineString[] lines = new LineString[lineStringStrings.length];

		for(int i = 0; i < lines.length; i++) {
	        LineString lineString = new LineString(lineStringStrings[i], scale, translationX, translationY);
	        lines[i] = lineString;
		}

		return lines;
	}

	/**
	 * An array under "s" holds the tile's own styles and is preprocessed in place; a string under
	 * "s" is a delta-encoded index list whose entries are taken from mStyles. With neither, the
	 * result is an empty array.
	 */
	private JSONArray parseStyles(JSONObject jsonObj) throws JSONException {
        JSONArray styles = jsonObj.optJSONArray("s");

        if(styles == null) {
        	styles = new JSONArray();
        	String styleIndices = jsonObj.optString("s", null);

	        if(styleIndices != null) {
	        	ArrayList<Integer> styleIndexList = parseIndexList(styleIndices);

				for(int styleIndex : styleIndexList) {
					// JSONArray.get throws JSONException for an index outside mStyles.
					styles.put(mStyles.get(styleIndex));
				}
	        }
        }
        else {
	        preprocessStyles(styles);
        }

        return styles;
	}

	/**
	 * Adds the derived keys renderPTV reads, with sizes, offsets, halo radii and dash lengths
	 * multiplied by targetDensity. The array is changed in place, and running it again simply
	 * overwrites the derived keys.
	 */
	private void preprocessStyles(JSONArray styles) throws JSONException {
		float targetDensity = CoordUtil.TILE_WIDTH / 256.0f;

        for(int i = 0; i < styles.length(); i++) {
            JSONObject styleData = styles.optJSONObject(i);

            // A bare entry is taken as a colour string and wrapped into a style object with size
            // "1".
            if(styleData == null) {
            	styleData = new JSONObject();
            	styleData.put("c", styles.getString(i));
            	styleData.put("s", "1");
            	styles.put(i, styleData);
            }

            int intColor = parseColorString(styleData.getString("c"));
            styleData.put("parsedColor", intColor);

            // Halos default to opaque white.
            intColor = parseColorString(styleData.optString("halofill", "rgb(255,255,255)"));
            styleData.put("parsedHaloColor", intColor);

            // Without "haloradius" no computedHaloRadius is stored, and renderPTV's default of 0
            // then yields no halo.
            if(styleData.has("haloradius")) {
                double haloradius = styleData.optDouble("haloradius", 0);
                double computedHaloRadius = haloradius*targetDensity;
                styleData.put("computedHaloRadius", computedHaloRadius);
            }

            double lineWidth = styleData.optDouble("s", 1.0);
            double computedLineWidth = lineWidth*targetDensity;
            styleData.put("computedSize", computedLineWidth);
            double offset = styleData.optDouble("o", 0.0);
            double computedOffset = offset * targetDensity;
            styleData.put("computedOffset", computedOffset);

            if(styleData.has("d")) {
            	String dasharray = styleData.optString("d");

            	synchronized(mDashCache) {
	            	if(!mDashCache.containsKey(dasharray)) {
		            	// The dash string is a bracketed list such as "[4,2]": its first and last
		            	// characters are cut off and each value is scaled, e.g. [4,2] with a
		            	// density of 2 becomes 8 and 4 pixels.
		            	String dashes[] = dasharray.substring(1, dasharray.length() - 1).split(",");
		            	float dashes2[] = new float[dashes.length];

		            	for(int j = 0; j < dashes.length; j++) {
		            		float dash = Float.parseFloat(dashes[j]) * targetDensity;
		            		dashes2[j] = dash;
		            	}

		            	DashPathEffect dpe = new DashPathEffect(dashes2, 0.0f);
		            	mDashCache.put(dasharray, dpe);
	            	}
            	}
            }

            // Locale.ENGLISH keeps the upper-casing independent of the device locale, so "miter"
            // becomes "MITER" as Paint.Join.valueOf expects.
            String lineJoin = styleData.optString("linejoin", "miter").toUpperCase(Locale.ENGLISH);
            styleData.put("computedLineJoin", lineJoin);

            String lineCap = styleData.optString("linecap", "butt").toUpperCase(Locale.ENGLISH);
            styleData.put("computedLineCap", lineCap);
        }
	}

    private void initStyles(String stylesFileContents, StylesFilter stylesFilter) throws JSONException {
        JSONObject jsonObj = new JSONObject(stylesFileContents);

		// The filter runs on the whole parsed object before any key is read.
		if(stylesFilter != null) {
    		stylesFilter.filterStyles(jsonObj);
    	}

        String backgroundC = jsonObj.optString("b", null);

        if(backgroundC != null) {
        	// A malformed "b" yields 0, a transparent background.
        	mBackgroundColor = parseColorString(backgroundC);
        }

        mStyles = jsonObj.optJSONArray("s");

        if(mStyles == null) {
        	mStyles = new JSONArray();
        }

        mStylesTimestamp = jsonObj.optString("timestamp", "0");
        preprocessStyles(mStyles);
	}

	/**
	 * Decodes a run of signed deltas into absolute indices counted from 0; here a K to S letter
	 * makes only its own delta negative, and other characters in the sign state are ignored.
	 * Example: "ABC" gives deltas 0, 1 and 2, so indices 0, 1 and 3; "B2K" gives 12 and then 11.
	 */
	private static ArrayList<Integer> parseIndexList(String styleIndices) {
        IndexListParseState parseState = IndexListParseState.LOOKING_FOR_INDEX_SIGN;
        int styleIndexDelta = 0;
        int absoluteIndex = 0;
        boolean negativeIndexDelta = false;

        int length = styleIndices.length();
        ArrayList<Integer> styleIndexList = new ArrayList<Integer>();

        for(int i = 0; i < length; i++) {
            int c = styleIndices.charAt(i);
			boolean indexComplete = false;

			switch(parseState) {
				case LOOKING_FOR_INDEX_SIGN: {
					if(c >= 65 && c <= 74) {
						styleIndexDelta = c - 65;
						negativeIndexDelta = false;

						if(i < length - 1) {
							parseState = IndexListParseState.LOOKING_FOR_INDEX;
						}
						else {
							indexComplete = true;
						}
					}
					else if(c >= 75 && c <= 83) {
						styleIndexDelta = c - 74;
						negativeIndexDelta = true;

						if(i < length - 1) {
							parseState = IndexListParseState.LOOKING_FOR_INDEX;
						}
						else {
							indexComplete = true;
						}
					}

					break;
				}
				case LOOKING_FOR_INDEX: {
					if(c >= 48 && c <= 57) {
						int digitValue = c - 48;
						styleIndexDelta = styleIndexDelta*10 + digitValue;

						if(i >= length - 1) {
							indexComplete = true;
						}
					}
					else {
						parseState = IndexListParseState.LOOKING_FOR_INDEX_SIGN;
						i--;
						indexComplete = true;
					}

					break;
				}
			}

			if(indexComplete) {
				if(negativeIndexDelta) {
					styleIndexDelta = -styleIndexDelta;
				}

				absoluteIndex += styleIndexDelta;
				styleIndexList.add(Integer.valueOf(absoluteIndex));
			}
		}

		return styleIndexList;
	}

	/**
	 * Each label gets new Paint objects because size, colour and style are set per label and the
	 * Paint is handed to its overlay.
	 */
	private Paint createTextPaint() {
		Paint paint = new Paint();
		paint.setTypeface(mTypeface);
		paint.setAntiAlias(true);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		return paint;
	}

	/**
	 * Carries a tile's JSON with the scale and translation renderTile applies to its coordinates;
	 * the constructor leaves the bitmap fields at null and 0.
	 */
	static class VectorTileInfo {
        public JSONObject jsonContents;
        public double scale;
        public double translationX;
        public double translationY;
        public byte[] bitmapData;
        public double bitmapScale;
        public double bitmapTranslationX;
        public double bitmapTranslationY;

        public VectorTileInfo(JSONObject jsonContents, double scale, double translationX, double translationY) {
        	this.jsonContents = jsonContents;
        	this.scale = scale;
        	this.translationX = translationX;
        	this.translationY = translationY;
        }
	}
}
