/*
 * Builds a point-of-interest tooltip from a coded description string. parseDescription extracts an
 * ID, an optional gas price key and the display text. setTopLevelView later wires the details
 * button and the price display into the inflated view. Equality compares ID and location, and
 * equals also compares the price key.
 */
package com.garteren.android.adacmap.mapextensions;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;

import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.activity.ADACMapsContext;
import com.garteren.android.adacmap.manager.GasManager;
import com.garteren.android.adacmap.util.AndroidUtil;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.vector.TooltipElement;

import java.util.ArrayList;

import org.json.JSONObject;

public class POITooltip extends TooltipElement {
	
	private String mId = null;
	/**
	 * Text between "~preise/" and the next '~', or null without that marker; "Shell~preise/123~"
	 * gives "123".
	 */
	private String mPriceInfo = null;
	private Activity mContext;

	public POITooltip(Activity context, Point locationSu, String description) {
		super(context, R.layout.button_tooltip, R.id.tooltip_text, locationSu);
		
		mContext = context;
		
		parseDescription(description);
	}

	private void parseDescription(String description) {
		if (description == null) {
			return;
		}
		
		int gasIndex = description.indexOf("~preise/");
		if (gasIndex != -1) {
			gasIndex += 8;
			this.mPriceInfo = description.substring(gasIndex);
			int rightTildeIndex = this.mPriceInfo.indexOf('~');
			if (rightTildeIndex != -1) {
				this.mPriceInfo = this.mPriceInfo.substring(0, rightTildeIndex);
			}
		}
		
		String theRest = "";
		int tildeIndex = -1;
		int truncateOffset = -1;
		int len = description.length();
		
		// cut off everything from a '~' that is followed by a '/'
		for (int i = 0; i < len; i++) {
			char chr = description.charAt(i);
			if (chr == '~') {
				// Only the latest '~' before the first '/' that follows one counts; "a~b~c/d" is
				// cut to "a~b".
				tildeIndex = i;
			} else if (chr == '/') {
				if (tildeIndex != -1) {
					description = description.substring(0, tildeIndex);
					len = description.length();
					break;
				}
			}
		}
		
		if (len > 0) {
			// split drops trailing empty strings, so "12|345|Bar#" counts as one part; four or
			// more parts leave mId null and the text empty.
			String[] parts = description.split("#");
			int partsLen = parts.length;
			if (partsLen == 1) {
				/*
				 * 1 element: the text is only taken from "a|b|name"
				 */
				String[] subparts = description.split("\\|");
				// "12|345|Bar" gives mId "[12:345]" and text "Bar"; with fewer than three pieces
				// mId stays null and the text empty.
				if (subparts.length >= 3) {
					this.mId = "[" + subparts[0] + ":" + subparts[1] + "]";
					theRest = subparts[2];
				}
			} else if (partsLen == 2) {
				/*
				 * 2 elements: "a|b|name" + ignored tail, or "name~..." + ID
				 */
				String first = parts[0];
				String[] subparts = first.split("\\|");
				if (subparts.length >= 3) {
					this.mId = "[" + subparts[0] + ":" + subparts[1] + "]";
					theRest = subparts[2];
				} else {
					// "Bar~x#77" gives mId "77" and text "Bar", cut at that '~' below; without a
					// '~', mId stays null and the text empty.
					truncateOffset = first.indexOf("~");
					if (truncateOffset >= 0) {
						this.mId = parts[1];
						theRest = first;
					}
				}
			} else if (partsLen == 3) {
				/*
				 * 3 elements: ignored + name + ID
				 */
				this.mId = parts[2];
				theRest = parts[1];
			}
		}
		
		// the displayed text ends before the first '~'
		if (truncateOffset < 0) {
			truncateOffset = theRest.indexOf("~");
		}
		if (truncateOffset >= 0) {
			theRest = theRest.substring(0, truncateOffset);
		}
		
		setText(AndroidUtil.unescapeHTML(theRest));
	}

	@Override
	protected void setTopLevelView(View view, boolean forceLayout) {
		// Runs only when a different, non-null view is attached. The click goes to the button's
		// parent, and the activity must be an ADACMapsContext or the click throws
		// ClassCastException.
		if (view != this.mTopLevelView && view != null) {
			ImageButton btnDetails = (ImageButton) view.findViewById(R.id.tooltip_button);
			if (btnDetails != null) {
				View.OnClickListener onClickListener
				= new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						((ADACMapsContext) mContext).showDetailsForPOI(POITooltip.this, POITooltip.this.mId);
					}
				};
				
				((View)btnDetails.getParent()).setOnClickListener(onClickListener);
			}
			
			JSONObject price = null;
			String gasstationId = null;
			if (this.mPriceInfo != null) {
				ArrayList<JSONObject> priceList = GasManager.getGasPrices(view.getContext(), this.mPriceInfo);
				// A price is shown only when exactly one entry comes back.
				if (priceList.size() == 1) {
					price = priceList.get(0);
				}
				
				// the ID is taken from "[a:id]"
				if (mId != null) {
					// mId "[12:345]" gives "345"; the first ']' must be the last character, and an
					// ID containing '|' is discarded.
					String[] subparts = mId.split(":");
					if (subparts.length == 2) {
						String second = subparts[1];
						int leftSq = second.indexOf(']');
						if (leftSq == second.length() - 1) {
							gasstationId = second.substring(0, leftSq);
						}
					}
				}
				
				if (gasstationId != null) {
					if (gasstationId.indexOf('|') != -1) {
						gasstationId = null;
					}
				}
			}
			
			// Also called without a price key, then with both ID and price null.
			GasManager.showPriceInTooltip(this.mContext, view, gasstationId, price);
		}
		
		super.setTopLevelView(view, forceLayout);
	}

    /**
     * Treats two null IDs as equal, then compares locationSu.
     */
    public boolean equalsIgnoringPrice(Object o) {
        if (!(o instanceof POITooltip)) {
            return false;
        }

        POITooltip other = (POITooltip) o;

        if (this.mId == null) {
            if (other.mId != null) {
                return false;
            }
        } else if (!this.mId.equals(other.mId)) {
            return false;
        }

        return this.locationSu.equals(other.locationSu);
    }

    @Override
    public boolean equals(Object o) {
        if (!equalsIgnoringPrice(o)) {
            return false;
        }

        String thisPrice = this.mPriceInfo;
        String otherPrice = ((POITooltip) o).mPriceInfo;

        if (thisPrice == null) {
            return otherPrice == null;
        } else {
            if (otherPrice == null) {
                return false;
            } else {
                return thisPrice.equals(otherPrice);
            }
        }
    }

    @Override
    public int hashCode() {
        // Uses only mId, which equals requires to match, so equal tooltips get equal hashes.
        if (mId == null) {
            return 0;
        } else {
            return mId.hashCode();
        }
    }

    @Override
    public String toString() {
        // Returns "null" when there is no ID.
        return String.valueOf(mId);
    }

	@Override
	public String getId() {
		return mId;
	}
}
