package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renlenor.coco.RecoRenlenor;
import com.renlenor.coco.ScanActivity;

/**
 * The game's activity. The cocos2d-x engine and its C++ game are its host and are not part of
 * this project: this holds only what the scan screen and the game share.
 */
public class AppActivity extends Activity
{
    private static AppActivity sContext;

    /** The board that ScanActivity reads; the game takes it from here. */
    public RecoRenlenor m_recoRenlenor;
    /** Set when the scan screen is left. */
    public boolean m_bScanFinished = false;

    public static Context getContext()
    {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        sContext = this;
        m_recoRenlenor = new RecoRenlenor();
        startActivity(new Intent(this, ScanActivity.class));
    }
}
