package com.dalnevio.chinatrainsV2.activity;

import android.app.Activity;

public class SearchBookingForm extends Activity {}
