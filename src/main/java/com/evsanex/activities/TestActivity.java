/*
 * Shows test_layout and gives its BookView a TestBookViewDelegate that is built around that same
 * view.
 */
package com.evsanex.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.evsanex.R;
import com.evsanex.bookview.BookView;
import com.evsanex.bookview.TestBookViewDelegate;

public class TestActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_layout);
        BookView bookView = findViewById(R.id.bookView);
        bookView.setBookViewDelegate(new TestBookViewDelegate(bookView));
    }
}
