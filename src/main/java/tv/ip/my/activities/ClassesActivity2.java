package tv.ip.my.activities;

import app.shared.core.ui.BaseActivity;

public class ClassesActivity2 extends BaseActivity {
}
