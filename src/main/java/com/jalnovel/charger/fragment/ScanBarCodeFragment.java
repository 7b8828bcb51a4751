package com.jalnovel.charger.fragment;

import android.support.v4.app.Fragment;

/**
 * Fills the scan tab; MyFragmentTabHost opens the scanner instead of showing it.
 */
public class ScanBarCodeFragment extends Fragment {
}
