package com.dallatra.bemydatezambia;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Asks whether the new member is a man or a woman and opens the matching registration form
 * (Register or RegisterFemale) with the choice in the "genderx" extra.
 */
public class GenderActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gender);
        findViewById(R.id.man_button).setOnClickListener(v -> open(Register.class, "male"));
        findViewById(R.id.woman_button).setOnClickListener(v -> open(RegisterFemale.class, "female"));
    }

    private void open(Class<?> form, String gender) {
        Intent intent = new Intent(this, form);
        intent.putExtra("genderx", gender);
        startActivity(intent);
        finish();
    }
}
