package com.evsanex;

/** The app as Robolectric hosts it: the host's services and server are up before the app starts. */
public class HostedApplication extends HLApplication {
    @Override
    public void onCreate() {
        AppHost.startServer(this);
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        AppHost.stop();
        super.onTerminate();
    }
}
