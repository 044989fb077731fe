/*
 * The start: runs the app the way Android does, under Robolectric, against the stand-in server.
 * It starts the server with its data, hosts the catalogue's media, answers the player's media
 * queries as the host's part (every source plays for a minute), launches the manifest's
 * MAIN/LAUNCHER activity and follows each activity it starts, then prints the last screen it opened
 * that is still open and saves its picture as target/start-screen.png. With
 * -Dstart.email=<address> that user is signed in first, so the start lands on the home screen.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivemex.mixlike.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        StandInServer.start();
        Media.hostCatalogue();
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Application app = RuntimeEnvironment.getApplication();
        String email = System.getProperty("start.email", "");
        if (!email.isEmpty()) UserProfile.save(app, email, email.split("@")[0]);

        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        List<Activity> opened = new ArrayList<>();
        while (next != null) {
            if (next.getComponent() == null) {
                // Another app's screen (a browser, a share sheet) is not part of this one.
                System.out.println("(opens another app: " + next + ")");
                next = shadowOf(app).getNextStartedActivity();
                continue;
            }
            Activity a = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            opened.add(a);
            // Lets posted work and the screens' first network replies land.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                Thread.sleep(50);
            }
            next = shadowOf(app).getNextStartedActivity();
        }
        Activity top = null;
        for (Activity a : opened) if (!a.isFinishing()) top = a;
        if (top == null) return;
        System.out.println("== " + top.getClass().getSimpleName());
        print(top.getWindow().getDecorView());
        View root = top.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(1080, 2340, Bitmap.Config.ARGB_8888);
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2340, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2340);
        root.draw(new Canvas(shot));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + png.getAbsolutePath());
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
