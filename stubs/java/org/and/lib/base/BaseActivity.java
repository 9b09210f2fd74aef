// Stand-in for the and-lib base activity: layout, view lookup and setup steps in onCreate.
package org.and.lib.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.and.lib.aquery.AndQuery;

public abstract class BaseActivity extends Activity {
    public AndQuery aq;

    public abstract int contentView();

    public abstract void findViewsById();

    public abstract void initValue();

    public abstract void initListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        aq = new AndQuery(this);
        setContentView(contentView());
        findViewsById();
        initValue();
        initListener();
    }

    public void setFullscreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public Activity getActivity() {
        return this;
    }

    public void startActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    public ImageView findImageView(int id) {
        return findViewById(id);
    }

    public TextView findTextView(int id) {
        return findViewById(id);
    }
}
