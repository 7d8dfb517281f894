package com.mivorio.dev449071.app469452;

import android.content.Intent;
import android.view.View;

/**
 * The home screen: a button for each of the app's modules. An interstitial is loaded when it
 * starts and shown when a module is opened.
 */
public class Home000 extends MivorioActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.home_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loaded once the screen is up, so an ad can be ready by the time a module is opened.
        AdHelper.loadInterstitial(this);
    }

    public void onClick(View v) {
        // A loaded interstitial is shown over the module being opened.
        AdHelper.showInterstitial(this);
        // An id that matches no case opens nothing, though the interstitial was already asked for.
        switch (v.getId()) {
            case R.id.Custompage251334:
                startActivity(new Intent(this, Custompage251334.class));
                break;
            case R.id.Market56581:
                // This module is started through its own runIntent rather than an activity Intent.
                new Market56581().runIntent(this);
                break;
            case R.id.Audio63797:
                startActivity(new Intent(this, Audio63797.class));
                break;
            case R.id.Audio63798:
                startActivity(new Intent(this, Audio63798.class));
                break;
            case R.id.Audio63799:
                startActivity(new Intent(this, Audio63799.class));
                break;
        }
    }
}
