/*
 * Lists the model sources a tropical model track can be reported from, each with its own color
 * resource, and parses report-type strings into them. Any string that names no constant falls back
 * to NONE rather than failing.
 */
package com.belronor.android.framework.map.overlay.geodata.model;

import com.belronor.android.framework.R;

public enum TropicalModelTrackReportType {
    NONE {
        @Override
        int getColorResId() {
            return R.color.tropical_model_track_report_type_none;
        }
    },
    GFDL {
        @Override
        int getColorResId() {
            return R.color.tropical_model_track_report_type_gfdl;
        }
    },
    GFDN {
        @Override
        int getColorResId() {
            return R.color.tropical_model_track_report_type_gfdn;
        }
    },
    HWRF {
        @Override
        int getColorResId() {
            return R.color.tropical_model_track_report_type_hwrf;
        }
    },
    ECMWF {
        @Override
        int getColorResId() {
            return R.color.tropical_model_track_report_type_ecmwf;
        }
    },
    GFS {
        @Override
        int getColorResId() {
            return R.color.tropical_model_track_report_type_gfs;
        }
    },
    TVCN {
        @Override
        int getColorResId() {
            return R.color.tropical_model_track_report_type_tvcn;
        }
    },
    TCON {
        @Override
        int getColorResId() {
            return R.color.tropical_model_track_report_type_tcon;
        }
    },
    NHC_LBAR {
        @Override
        int getColorResId() {
            return R.color.tropical_model_track_report_type_nhc_lbar;
        }
    };

    /**
     * Each constant overrides this with its own color resource; it is package-private, so only
     * code in this package reads it.
     */
    abstract int getColorResId();

    /**
     * Upper-cases before lookup, so "gfs" gives GFS and "nhc_lbar" gives NHC_LBAR. Null skips the
     * lookup and an unknown name such as "xyz" makes valueOf throw, which is caught; both give
     * NONE.
     */
    public static TropicalModelTrackReportType getReportTypeFromString(String reportType) {
        TropicalModelTrackReportType result = NONE;
        if (reportType != null) {
            try {
                result = valueOf(reportType.toUpperCase());
            } catch (IllegalArgumentException e) {
                // Unknown type: falls back to NONE
            }
        }

        return result;
    }
}
