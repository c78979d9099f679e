package com.dorsaza.dns.psbdx.ui;

import unnamed.BaseActivity;

public class MainActivity extends BaseActivity {
}
