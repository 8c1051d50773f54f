package com.pelrivex.waktusolat.lab;

import android.app.Activity;

public class HalalActivity extends Activity {
}
