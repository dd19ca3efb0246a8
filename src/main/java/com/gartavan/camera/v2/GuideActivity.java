/*
 * Guide screen with a back arrow in its top bar and a single button that moves the user on to
 * SpecListActivity.
 */
package com.gartavan.camera.v2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.gartavan.camera.R;
import com.qmuiteam.qmui.widget.QMUITopBar;

public class GuideActivity extends AppCompatActivity {


    QMUITopBar topBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        initTopBar();
        findViewById(R.id.btn_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GuideActivity.this, SpecListActivity.class);
                startActivity(intent);
                // Finishing here drops the guide from the back stack, so pressing back in the size
                // list does not return to it.
                finish();
            }
        });
    }

    private void initTopBar() {
        topBar = findViewById(R.id.top_bar);
        topBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        topBar.setTitle("制作教程");

    }
}
