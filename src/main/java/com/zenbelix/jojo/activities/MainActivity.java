/*
 * Hosts the app's screens as fragments in a single container, starting with the splash fragment,
 * and routes each back press by which fragment currently fills that container. On the home
 * fragment, the first back press only shows a prompt and sets a flag; a later press stops the
 * media player service through that fragment and then closes the activity.
 */
package com.zenbelix.jojo.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.zenbelix.jojo.R;
import com.zenbelix.jojo.fragments.AboutUsFragment;
import com.zenbelix.jojo.fragments.ContactUsFragment;
import com.zenbelix.jojo.fragments.HomeFragment;
import com.zenbelix.jojo.fragments.SplashFragment;
import com.zenbelix.jojo.helpers.Utilities;

public class MainActivity extends AppCompatActivity
{
	private boolean bBackPressed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Skipped on recreation because the fragment manager restores the fragment that was
		// already showing.
		if (savedInstanceState == null)
		{
			Utilities.loadFragment(MainActivity.this, R.id.fl_main__container, new SplashFragment(), new Bundle(), null);
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Back presses are handled here only; any other fragment, or an empty container, makes the
		// press do nothing.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fl_main__container);
		if (fragment instanceof SplashFragment) {
			finish();
		}
		else if (fragment instanceof HomeFragment)
		{
			if (!bBackPressed)
			{
				bBackPressed = true;
				Snackbar.make(findViewById(R.id.fl_main__container), "Please click again to exit", Snackbar.LENGTH_SHORT).show();
			}
			else if (bBackPressed)
			{
				((HomeFragment)getSupportFragmentManager().findFragmentById(R.id.fl_main__container)).stopMediaPlayerService();
				finish();
			}
		}
		else if (fragment instanceof AboutUsFragment) {
			// Pops the last back-stack entry instead of closing the activity.
			getSupportFragmentManager().popBackStack();
		}
		else if (fragment instanceof ContactUsFragment) {
			getSupportFragmentManager().popBackStack();
		}
	}
}
