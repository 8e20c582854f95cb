// Host side: the app's start here. Starts the operator servers' stand-in, runs MainActivity under
// Robolectric (the phone's stand-in) and prints what its screen shows.
package stubs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.ralsaria.safebridge.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        StubServerProcess.start();
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("==== " + screen.getTitle() + " ====");
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        } else if (view instanceof EditText) {
            System.out.println("[поле: " + ((EditText) view).getHint() + "] " + ((EditText) view).getText());
        } else if (view instanceof CompoundButton) {
            System.out.println((((CompoundButton) view).isChecked() ? "(•) " : "( ) ") + ((TextView) view).getText());
        } else if (view instanceof Button) {
            System.out.println("[ " + ((TextView) view).getText() + " ]");
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ImageView) {
            System.out.println("[картинка]");
        }
    }
}
