package com.galsatia.hf;

import android.app.Application;

import com.galsatia.hf.account.AccountManager;
import com.galsatia.hf.account.ImplicitLogin;
import com.galsatia.hf.http.HttpClient;
import com.galsatia.hf.utils.InitUtils;
import com.galsatia.hf.utils.SPUtils;
import com.orm.SugarContext;

/**
 * The application: sets up the HTTP client and the database, then fetches the server settings and
 * logs the stored user in again.
 */
public class MyApp extends Application {
    public static MyApp instance;

    public static MyApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        HttpClient.Companion.getInstance().initWith(this);
        SugarContext.init(this);
        // The phone is stored in SPUtils at login but read from AccountManager.
        AccountManager.Companion.getInstance().setPhone((String) SPUtils.INSTANCE.get(this, SPUtils.INSTANCE.getPHONE(), ""));
        InitUtils.Companion.getInstance().init();
        new ImplicitLogin().implicitLogin(this);
    }

    @Override
    public void onTerminate() {
        SugarContext.terminate();
        super.onTerminate();
    }
}
