/*
 * Builds the list of people to invite to a challenge and sends it with SendInvitationsRequest.
 * Entries arrive three ways: a typed email, a phone contact picked from the email dialog, or
 * friends ticked in FriendsListActivity. The last two come back through onActivityResult, told
 * apart by request codes 1 and 2. A picked contact is parked in the model field with usedContacts
 * set, and the email dialog's Save then copies it into a list entry. The list survives recreation
 * as one Model keyed by email, and the adapter's delete buttons remove entries from this same
 * list.
 */
package com.ixraria.brirelor.ui.challenges.details.invite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.challenges.SendInvitationsRequest;
import com.ixraria.brirelor.ui.diary.edit.workout.BackgroundData;
import com.ixraria.brirelor.ui.shared.BrireLorFragment;
import com.ixraria.brirelor.ui.shared.ToastingModelListener;
import com.brirelor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects invitees, added by email, from contacts or from BrireLor friends, and sends them for
 * the challenge whose id is the activity intent's "id" extra.
 */
public class PickFriendsFragment extends BrireLorFragment {
	private static final int CONTACT_PICKER_RESULT = 1;
	private static final int BRIRELOR_PICKER_RESULT = 2;
	private static final String DEBUG_TAG = "Pickfriends";
	private List<Model> friendsList;
	private FriendsAdapter friendsAdapter;
	private EditText emailText;
	/**
	 * True only between a contact lookup that found an email and the next valid Save; it tells
	 * Save to copy from model instead of the typed text.
	 */
	private boolean usedContacts = false;
	/**
	 * Holds the last picked contact's name, email, username and, if found, photo URI, for the
	 * email dialog's Save to copy.
	 */
	private Model model = new Model();

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Model friends = new Model();
		for (Model friend : friendsList) {
			// Keyed by email, so two entries that share an email are saved as one.
			friends.put(friend.getString("email"), friend);
		}
		outState.putSerializable("friendsList", friends);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.invite_add, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i = item.getItemId();
		if (i == R.id.save) {
			sendInvitations();
		} else if (i == R.id.addPerson) {
			showAddDialog();
		}
		return super.onOptionsItemSelected(item);
	}

	private void showAddDialog() {
		View frnds = getActivity().getLayoutInflater().inflate(R.layout.challenge_add_friend_dialog, null);
		View brirelor = frnds.findViewById(R.id.useBrirelor);
		View email = frnds.findViewById(R.id.useEmail);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// The dialog is created before its view is set so that both button listeners can dismiss
		// it after opening the next step.
		final android.app.AlertDialog dialog = builder.create();

		brirelor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showFriendsListDialog();
				dialog.dismiss();
			}
		});
		email.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddEmailDialog();
				dialog.dismiss();
			}
		});
		dialog.setView(frnds);
		dialog.show();

	}

	private void showFriendsListDialog() {
		Intent intent = new Intent(getActivity(), FriendsListActivity.class);
		// The reply is read in onActivityResult under BRIRELOR_PICKER_RESULT.
		startActivityForResult(intent, BRIRELOR_PICKER_RESULT);
	}

	private void sendInvitations() {
		// The challenge id comes from the hosting activity's intent extra "id", and the activity
		// finishes only from onSuccess, so the list stays in place otherwise.
		if (!friendsList.isEmpty()) {
			getBrireLorManager().execute(
					new SendInvitationsRequest(getActivity().getIntent().getStringExtra("id"), friendsList),
					new ToastingModelListener(getActivity()) {
						@Override
						protected void onSuccess(Model model) {
							PickFriendsFragment.this.getActivity().finish();
						}
					}.progress(R.string.general_sending_progress));
		} else {
			Toast.makeText(getActivity(), getString(R.string.challenge_no_friends_selected), Toast.LENGTH_SHORT).show();
		}
	}

	private void showAddEmailDialog() {
		View addEmail = getActivity().getLayoutInflater().inflate(R.layout.challenge_add_email_dialog, null);

		// Kept as a field so that a contact picked while this dialog is open can fill the box from
		// onActivityResult.
		emailText = (EditText) addEmail.findViewById(R.id.emailTextView);
		View contactBtn = addEmail.findViewById(R.id.addContact);
		contactBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						String email = emailText.getText().toString();
						// Only the typed text is checked against the email pattern. When a contact
						// is pending, the stored fields come from model, so the entry carries the
						// contact's email even if the box was edited.
						if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
							Model tmp = new Model();
							if (!usedContacts) {
								tmp.put("name", email);
								tmp.put("email", email);
								tmp.put("username", email);
							} else {
								tmp.put("name", model.get("name"));
								tmp.put("email", model.get("email"));
								tmp.put("username", model.get("username"));
								if(model.containsKey("image")){
									tmp.put("image", model.getString("image"));
								}
								usedContacts = false;
							}
							// New entries go to the top of the list.
							friendsList.add(0, tmp);
							friendsAdapter.notifyDataSetChanged();
						} else {
							Toast.makeText(getActivity(), getString(R.string.challenges_invalid_email),
								Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton(R.string.Cancel, null);
		AlertDialog dialog = builder.create();
		dialog.setView(addEmail);
		dialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case CONTACT_PICKER_RESULT:
					Cursor cursor = null;
					// This is set before the lookup and cleared again when the contact has no email.
					usedContacts = true;
					String name = "";
					String email = "";
					Uri image = null;
					try {

						Uri result = data.getData();
						// The picked contact's URI ends in the contact id, which keys both lookups
						// and the photo URI.
						String id = result.getLastPathSegment();

						name = getDataFromContactPicker(ContactsContract.Data.CONTENT_URI, "contact_id", "display_name",
								id);
						// Email rows store the address in the "data1" column, and an empty result
						// means the contact has no email.
						email = getDataFromContactPicker(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
								"contact_id", "data1", id);

						image = getPhotoUri(id);
					} catch (Exception e) {
						Log.e(DEBUG_TAG, "Failed to get email data", e);
					} finally {
						if (cursor != null) {
							cursor.close();
						}
						// email stays "" when the lookup throws or finds no row. The user is told,
						// and no contact is pending, so Save takes the typed address.
						if (email.length() == 0) {
							usedContacts = false;
							Toast.makeText(getActivity(), getString(R.string.challenges_contact_had_no_email),
									Toast.LENGTH_LONG).show();
						} else {

							model.put("name", name);
							model.put("email", email);
							model.put("username", email);
							if (image != null) {
								model.put("image", image);
							}
							if (emailText != null) {
								emailText.setText(email);
							}

						}
					}
					break;
				case BRIRELOR_PICKER_RESULT:
					// This local shadows the model field, so friends picked here leave any pending
					// contact untouched. Each one is inserted at index 0, so they land above
					// existing entries in reverse of the key order.
					Model model = BackgroundData.get("background_challenge_friends_list");
					for (String key : model.keySet()) {
						friendsList.add(0, model.getModel(key));
					}
					friendsAdapter.notifyDataSetChanged();
					break;
			}
		} else {
			Log.w(DEBUG_TAG, "Warning: activity result not ok");
		}
	}

	/**
	 * Returns the contact's photo URI only when a Data row of the photo type exists for it, and
	 * null otherwise. The id is parsed outside the try, so a non-numeric id throws
	 * NumberFormatException to the caller.
	 */
	public Uri getPhotoUri(String userId) {
		try {
			Cursor cur = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
					ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
					new String[] { userId, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE }, null);
			if (cur != null) {
				if (!cur.moveToFirst()) {
					return null; // no photo
				}
			} else {
				return null; // error in cursor process
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(userId));
		return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	}

	/**
	 * Returns the named column of the first row whose id column equals contactId, or "" when no
	 * row matches.
	 */
	private String getDataFromContactPicker(Uri contentUri, String contactIdColumnName, String columnName,
			String contactId) {
		Cursor cursor = getActivity().getContentResolver().query(contentUri, null, contactIdColumnName + "=?",
				new String[] { contactId }, null);
		int idx = cursor.getColumnIndex(columnName);
		String res = "";
		if (cursor.moveToFirst()) {
			res = cursor.getString(idx);
			Log.v(DEBUG_TAG, "Got : " + res);
		}
		return res;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Fragment view
		View view = inflater.inflate(R.layout.challenge_pick_friends_fragment, container, false);
		ListView friendsListView = (ListView) view.findViewById(R.id.friendsList);
		TextView sendInvitationsText = (TextView) view.findViewById(R.id.sendInvitationsText);
		sendInvitationsText.setVisibility(View.VISIBLE);
		TextView emptyView = (TextView) view.findViewById(R.id.messageText);
		emptyView.setText(R.string.challenges_no_friends_added_message);
		friendsListView.setEmptyView(emptyView);

		setHasOptionsMenu(true);
		friendsList = new ArrayList<Model>();
		// Restores the entries saved by onSaveInstanceState, in the saved Model's key order.
		if (savedInstanceState != null) {

			Model friends = (Model) savedInstanceState.getSerializable("friendsList");
			for (String key : friends.keySet()) {
				friendsList.add(friends.getModel(key));
			}
		}
		// hasDelete is true here, so each row's delete button removes that entry from friendsList.
		friendsAdapter = new FriendsAdapter(getActivity(), R.layout.challenge_friend_item, friendsList, true);
		friendsListView.setAdapter(friendsAdapter);

		// An empty list, whether on first open or after a restore, opens the add dialog straight
		// away.
		if (friendsList.isEmpty()) {
			showAddDialog();
		}

		return view;
	}

	/**
	 * Reads friendsList, which is only set once onCreateView has run.
	 */
	public boolean friendsAdded() {
		return !friendsList.isEmpty();
	}

}
