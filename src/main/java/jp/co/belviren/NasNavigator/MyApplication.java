/*
 * Shares objects between screens through static fields that live as long as the process. onCreate
 * records the application instance; the update controller and image manager are set and read by
 * the screens themselves.
 */
package jp.co.belviren.NasNavigator;

import android.app.Application;

import app.update.PreferenceUpdateController;
import nas.image.ImageManager;

/**
 * The application object; it hands the update controller and the image manager from one screen
 * to the next, because they cannot travel in an intent.
 */
public class MyApplication extends Application {
    /**
     * Null until onCreate has run.
     */
    public static MyApplication instance;

    /**
     * The one shared update controller; the list screen sets it and the settings screen reads it.
     */
    public static PreferenceUpdateController updateController;

    /**
     * Null until some screen calls setImageManager.
     */
    public static ImageManager imageManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static ImageManager getImageManager() {
        return imageManager;
    }

    public static void setImageManager(ImageManager manager) {
        imageManager = manager;
    }
}
