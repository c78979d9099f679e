package unnamed;

import androidx.appcompat.app.AppCompatActivity;

/** Base of the app's screens: the AndroidX AppCompatActivity with its result registry and back dispatcher. */
public class BaseActivity extends AppCompatActivity {
}
