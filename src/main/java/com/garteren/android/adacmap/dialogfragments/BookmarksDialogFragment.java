/*
 * Shows the saved bookmarks in a list and lets the user pick one, or rename and delete entries in
 * edit mode. The adapter reads the shared Bookmarks object on every bind, so after any change it
 * only needs notifyDataSetChanged. Picking a bookmark hands it over through ActivityData and
 * finishes with RESULT_OK. The close button dismisses without reporting a result.
 */
package com.garteren.android.adacmap.dialogfragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garteren.android.adacmap.Bookmarks;
import com.garteren.android.adacmap.GlobalResources;
import com.garteren.android.adacmap.R;
import com.garteren.android.adacmap.activity.ActivityData;
import com.garteren.android.adacmap.widget.AlertDialogBuilder;
import com.garteren.android.adacmap.widget.BookmarkNameDialog;

import org.json.JSONObject;

public class BookmarksDialogFragment extends BaseDialogFragment {

	private Bookmarks mBookmarks;
	private View mTopBarView;
	/**
	 * Toggled by the top bar edit button. It decides whether rows show the rename and delete
	 * buttons or the spacers, and what a row tap does.
	 */
	boolean mEditMode = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.bookmarks_dialogfragment, container,
				false);

		mTopBarView = mView.findViewById(R.id.TopBar);
		mBookmarks = GlobalResources.getGlobalResources().getBookmarks();

		final ListView listView = (ListView) findViewById(R.id.ListView);
		// Rows are looked up in mBookmarks by position rather than through getItem.
		final BaseAdapter adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return mBookmarks.size();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(final int position, View recycledView,
					ViewGroup parent) {
				ViewGroup borderView;
				final ImageButton deleteButton, renameButton;

				final JSONObject bookmark = mBookmarks
						.getBookmarkAtIndex(position);
				String bookmarkName = bookmark.optString("name");

				// A recycled row already has non-focusable buttons, so only a newly inflated row
				// needs them set. Buttons that could take focus would stop the list from
				// delivering row clicks to onItemClick.
				if (recycledView != null) {
					borderView = (ViewGroup) recycledView;
					deleteButton = (ImageButton) borderView
							.findViewById(R.id.DeleteButton);
					renameButton = (ImageButton) borderView
							.findViewById(R.id.RenameButton);
				} else {
					borderView = (ViewGroup) LayoutInflater.from(
							BookmarksDialogFragment.this.getActivity())
							.inflate(R.layout.bookmark_item, null);
					deleteButton = (ImageButton) borderView
							.findViewById(R.id.DeleteButton);
					renameButton = (ImageButton) borderView
							.findViewById(R.id.RenameButton);
					deleteButton.setFocusable(false);
					deleteButton.setFocusableInTouchMode(false);
					renameButton.setFocusable(false);
					renameButton.setFocusableInTouchMode(false);
				}

				View spacer1 = borderView.findViewById(R.id.Spacer1);
				View spacer2 = borderView.findViewById(R.id.Spacer2);

				deleteButton.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
				renameButton.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
				spacer1.setVisibility(mEditMode ? View.GONE : View.VISIBLE);
				spacer2.setVisibility(mEditMode ? View.GONE : View.VISIBLE);

				TextView nameText = (TextView) borderView
						.findViewById(R.id.BookmarkName);
				nameText.setText(bookmarkName);

				// Listeners are set again on every bind because the captured position and bookmark
				// change when a row is recycled.
				deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialogBuilder alertBuilder = new AlertDialogBuilder(
								getActivity());
						alertBuilder.setTitle("Favoriteneintrag l\u00f6schen");
						alertBuilder.setMessage('\'' + bookmark.optString("name")
								+ "' wirklich l\u00f6schen?");
						alertBuilder
								.setPositiveButton("L\u00f6schen",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Removes the entry at the position captured when
												// the row was bound, then redraws the list so later
												// rows shift up.
												mBookmarks
														.removeBookmarkAtIndex(position);
												((BaseAdapter) listView
														.getAdapter())
														.notifyDataSetChanged();
											}
										});
						alertBuilder.setNegativeButton("Behalten", null);
						alertBuilder.show();
					}
				});

				// The rename dialog receives the index and reports back through the delegate, so
				// the list can redraw the new name.
				renameButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BookmarkNameDialog dialog = new BookmarkNameDialog(
								getActivity(), mBookmarks, position);
						dialog.setDelegate(new BookmarkNameDialog.BookmarkNameDelegate() {
							@Override
							public void bookmarksChanged() {
								((BaseAdapter) listView.getAdapter())
										.notifyDataSetChanged();
							}
						});
						dialog.show();
					}
				});

				return borderView;
			}
		};
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// In edit mode a row tap renames the entry instead of selecting it.
				if (mEditMode) {
					// XXX öffnet direkt Dialog zum Umbenennen
					BookmarkNameDialog dialog = new BookmarkNameDialog(
							getActivity(), mBookmarks, position);
					dialog.setDelegate(new BookmarkNameDialog.BookmarkNameDelegate() {
						@Override
						public void bookmarksChanged() {
							((BaseAdapter) listView.getAdapter())
									.notifyDataSetChanged();
						}
					});
					dialog.show();
				} else {
					// The chosen bookmark is stored before finish, so whoever receives
					// onFragmentResult can read it from ActivityData.
					ActivityData.setActivityData(mBookmarks
							.getBookmarkAtIndex(position));
					BookmarksDialogFragment.this.setResult(Activity.RESULT_OK);
					BookmarksDialogFragment.this.finish();
				}
			}
		});

		ImageButton titleBarButton = (ImageButton) mTopBarView
				.findViewById(R.id.EditButton);
		titleBarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEditMode = !mEditMode;
				adapter.notifyDataSetChanged();
			}
		});

		ImageButton closeButton = (ImageButton) mView
				.findViewById(R.id.CloseButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dismiss bypasses finish, so closing reports no request or result code.
				BookmarksDialogFragment.this.dismiss();
			}
		});

		return mView;
	}

}
