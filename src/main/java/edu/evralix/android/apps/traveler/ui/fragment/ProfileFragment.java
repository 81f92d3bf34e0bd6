/*
 * Shows and edits the signed-in person's display name, privacy setting and public URL. On view
 * creation, the host's button becomes Save and loader 12 delivers the Person, which fills the
 * form. Save copies the form into currentPerson, and a worker thread sends it to the server. On
 * success the worker updates the local store and then creates, updates or deletes the person's
 * Redirect to match the privacy choice. The worker shares saveFailed with saveResultRunnable,
 * which shows the outcome toast on the UI thread.
 */
package edu.evralix.android.apps.traveler.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;

import edu.evralix.android.apps.traveler.R;
import edu.evralix.android.apps.traveler.api.PersonService;
import edu.evralix.android.apps.traveler.api.RedirectService;
import edu.evralix.android.apps.traveler.content.loaders.PersonLoaders;
import edu.evralix.android.apps.traveler.objects.Person;
import edu.evralix.android.apps.traveler.objects.Redirect;
import edu.evralix.android.apps.traveler.ui.MyAccountActivity;
import edu.evralix.android.apps.traveler.ui.base.BaseFragment;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.DialogHelper;
import edu.evralix.android.apps.traveler.util.FormatUtils;
import edu.evralix.android.apps.traveler.util.SettingsPrefs;
import edu.evralix.android.apps.traveler.util.ViewUtils;

import okhttp3.OkHttpClient;

public class ProfileFragment
		extends BaseFragment
{
	
	/**
	 * These form views are assigned in showProfile. currentPerson is set just before that call, so
	 * when currentPerson is non-null they are assigned too.
	 */
	private EditText displayNameEdit;
	private EditText urlEdit;
	private RadioGroup privacyGroup;
	
	private MaterialDialog loadingDialog = null;
	/**
	 * Written by the save worker and read by saveResultRunnable on the UI thread; true means the
	 * save failed.
	 */
	private boolean saveFailed = false;
	
	private Person currentPerson;
	
	/**
	 * Posted after every save attempt. It dismisses loadingDialog if it is showing, then shows the
	 * success or error toast based on saveFailed.
	 */
	private final Runnable saveResultRunnable = new Runnable()
	{
		
		@Override
		public void run()
		{
			if (loadingDialog != null && loadingDialog.isShowing())
			{
				loadingDialog.dismiss();
			}
			
			try
			{
				if (saveFailed == false)
				{
					Toast.makeText(activity, R.string.toast_status_save_profile, Toast.LENGTH_LONG).show();
				} else
				{
					Toast.makeText(activity, R.string.toast_error_saving_profile, Toast.LENGTH_LONG).show();
				}
			} catch (Exception e)
			{
				Toast.makeText(activity, R.string.toast_error_saving_profile, Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Same inflation as in the other fragments: not attached here, sized MATCH_PARENT, and
		// kept in container for later lookups.
		container = (ViewGroup) inflater.inflate(R.layout.fragment_profile, container, false);
		container.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
		this.container = container;
		return container;
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		// loadProfile creates loadingDialog before the loader can deliver. onLoadFinished calls
		// loadingDialog.isShowing() without a null check, so this order matters.
		verifyPurchase();
		loadProfile();
	}
	
	@Override
	public void onDestroy()
	{
		if (loadingDialog != null && loadingDialog.isShowing())
		{
			loadingDialog.dismiss();
		}
		
		super.onDestroy();
	}
	
	private void showProfile(Person person)
	{
		String fullName = FormatUtils.formatPersonName(person, false, false);
		
		displayNameEdit = (EditText) container.findViewById(R.id.edit_display_name);
		urlEdit = (EditText) container.findViewById(R.id.edit_url);
		// The URL field is enabled only for a public profile; the radio listener keeps it in step
		// after that.
		urlEdit.setEnabled(person.getPersonIsPublic());
		
		ViewUtils.setEditText(displayNameEdit, fullName);
		ViewUtils.setTextById(container, R.id.profile_email, person.getEmailAddress());
		ViewUtils.setEditText(urlEdit, person.redirect.getRedirectName());
		
		privacyGroup = (RadioGroup) container.findViewById(R.id.edit_privacy);
		// The listener is set before the check() call below, so a check that changes the selection
		// also runs it. The explicit note text covers the case where the selection does not
		// change.
		privacyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				if (checkedId == R.id.radio_public)
				{
					urlEdit.setEnabled(true);
					ViewUtils.setTextById(container, R.id.note_vanity_url,
							activity.getString(R.string.content_mytravelerapp_url));
				} else if (checkedId == R.id.radio_private)
				{
					urlEdit.setEnabled(false);
					ViewUtils.setTextById(container, R.id.note_vanity_url,
							activity.getString(R.string.content_mytravelerapp_url_disabled));
				}
			}
		});
		if (person.getPersonIsPublic())
		{
			ViewUtils.setTextById(container, R.id.note_vanity_url,
					activity.getString(R.string.content_mytravelerapp_url));
			privacyGroup.check(R.id.radio_public);
		} else
		{
			ViewUtils.setTextById(container, R.id.note_vanity_url,
					activity.getString(R.string.content_mytravelerapp_url_disabled));
			privacyGroup.check(R.id.radio_private);
		}
		
		ImageView profileImage = (ImageView) container.findViewById(R.id.profile_image);
		// The photo loads only when a URL is present, with a placeholder until it arrives;
		// otherwise the view keeps its layout image.
		if (!TextUtils.isEmpty(person.getProfilePhotoUrl()))
		{
			Glide.with(this)
					.load(person.getProfilePhotoUrl())
						.placeholder(R.drawable.person_image_empty)
							.crossFade()
								.dontAnimate()
									.centerCrop()
										.into(profileImage);
		}
	}
	
	private void checkServerPurchase()
    {
        Runnable saveRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
					// A single client serves both the person request and the redirect request.
					OkHttpClient client = new OkHttpClient();
					
					// putPerson's result is used as the failure flag. Only false, meaning success,
					// lets the local update and the redirect step run.
					saveFailed = PersonService.putPerson(client, login.getLoginGuid(), currentPerson);
					if (saveFailed == false)
					{
						contentStore.updatePerson(currentPerson);
						
						Redirect redirect = null;
						// Example: a saved redirect (id 5) on a now-private profile is marked
						// deleted. A public profile with id 0 gets a new Redirect keyed by the
						// user guid and named from urlEdit. A public profile with a nonzero id is
						// renamed and undeleted. A private profile with id 0 gets no redirect
						// request.
						if (currentPerson.redirect.getRedirectId() != 0 && !currentPerson.getPersonIsPublic())
						{
							redirect = currentPerson.redirect;
							redirect.setUpdatedDate(DateTimeUtils.currentUtcMillis());
							redirect.setDeleted(true);
						} else if (currentPerson.redirect.getRedirectId() == 0 && currentPerson.getPersonIsPublic())
						{
							redirect = new Redirect();
							redirect.setAssetGuid(currentPerson.getUserGuid());
							redirect.setEnteredDate(DateTimeUtils.currentUtcMillis());
							redirect.setRedirectName(urlEdit.getText().toString());
						} else if (currentPerson.redirect != null && currentPerson.getPersonIsPublic())
						{
							redirect = currentPerson.redirect;
							redirect.setUpdatedDate(DateTimeUtils.currentUtcMillis());
							redirect.setRedirectName(urlEdit.getText().toString());
							redirect.setDeleted(false);
						}
						
						if (redirect != null)
						{
							// When a redirect was built, this request's result replaces
							// saveFailed, so the toast reflects the last request made.
							saveFailed = RedirectService.putRedirect(client,
									login.getLoginGuid(), redirect);
						}
					}
                } catch (Exception e)
                {
					// Any exception, including from the local store update, counts as a failed
					// save.
					saveFailed = true;
					e.printStackTrace();
                } finally
                {
					// Posted in finally, so the result toast appears after success or failure.
					activity.runOnUiThread(saveResultRunnable);
                }
            }
        };
        new Thread(null, saveRunnable, "finishSetup").start();
    }

    /**
     * Attached to the profile image by verifyPurchase; its click does nothing.
     */
    private View.OnClickListener imageClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        }
    };

    private View.OnClickListener saveClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
			if (currentPerson != null)
			{
				// The form values are copied into currentPerson before the worker starts. The URL
				// is not copied; the worker reads it from urlEdit.
				currentPerson.setUpdatedDate(DateTimeUtils.currentUtcMillis());
				currentPerson.setDisplayName(displayNameEdit.getText().toString());
				currentPerson.setPersonIsPublic(privacyGroup.getCheckedRadioButtonId() == R.id.radio_public);
				checkServerPurchase();
			} else
			{
				// Before any person has loaded, Save shows the error toast and sends nothing.
				Toast.makeText(activity, R.string.toast_error_saving_profile, Toast.LENGTH_LONG).show();
			}
			
        }
    };

    private LoaderManager.LoaderCallbacks<Person> personLoaderCallbacks = new LoaderManager.LoaderCallbacks<Person>()
    {
        @Override
        public Loader<Person> onCreateLoader(int id, Bundle args)
        {
			// Loads the person for the login's user guid together with the stored Google account
			// id, which defaults to "".
			return new PersonLoaders.PersonLoader(activity, contentStore, login.getUserGuid(),
					SettingsPrefs.getStringSetting(activity, R.string.google_account_id_key, ""), false, true);
        }

        @Override
        public void onLoadFinished(Loader<Person> loader, Person person)
        {
			// A null result leaves the form empty and keeps the previous currentPerson.
			if (person != null)
			{
				currentPerson = person;
				showProfile(person);
			}

			// The loading dialog is dismissed whether or not a person was loaded.
			if (loadingDialog.isShowing())
			{
				loadingDialog.dismiss();
			}
        }

		@Override
		public void onLoaderReset(Loader<Person> loader)
		{
		}
	};

    private void loadProfile()
    {
		// Shown before the loader starts so the dialog exists when onLoadFinished checks it.
		loadingDialog = DialogHelper.showConfirmDialog(activity, -1,
				R.string.dialog_loading, true);
		loadingDialog.show();
		getLoaderManager().initLoader(12, null, personLoaderCallbacks);
	}

    private void verifyPurchase()
    {
		// The host must be MyAccountActivity, or this cast throws. The Button it returns, if any,
		// becomes the Save button.
		MyAccountActivity parent = (MyAccountActivity) activity;
		Button save = parent.verifyPurchase();
		if (save != null)
		{
			save.setText(R.string.dialog_save);
			save.setTextColor(ContextCompat.getColor(activity, R.color.theme_accent_2));
			save.setOnClickListener(saveClickListener);
		}
		
		// The layout must contain R.id.profile_image, since the listener is set without a null
		// check.
		ImageView profileImage = (ImageView) container.findViewById(R.id.profile_image);
        profileImage.setOnClickListener(imageClickListener);
	}
}
