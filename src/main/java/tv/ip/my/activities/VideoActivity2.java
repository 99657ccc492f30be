package tv.ip.my.activities;

import app.shared.core.ui.BaseActivity;

public class VideoActivity2 extends BaseActivity {
}
