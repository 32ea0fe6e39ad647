/*
 * Writes the ORMLite table configuration for the model classes in MODELS into the project's
 * res/raw folder when run as a standalone program. DatabaseHelper loads that file as
 * R.raw.ormlite_config and also iterates MODELS in onCreate, so a class added here gets both a
 * config entry and a table.
 */
package com.fenvobex.meet.persistance.database;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;
import com.fenvobex.meet.model.Meet;
import com.fenvobex.meet.model.MeetComment;
import com.fenvobex.meet.model.MeetSubscription;
import com.fenvobex.meet.model.Operator;
import com.fenvobex.meet.model.Tour;
import com.fenvobex.meet.model.TourIncludable;
import com.fenvobex.meet.model.TourItineraryEntry;
import com.fenvobex.meet.model.TourMetaData;
import com.fenvobex.meet.model.Traveller;

import java.io.File;

public final class DatabaseConfigGenerator extends OrmLiteConfigUtil {

    private static final String ORMLITE_CONFIGURATION_FILE_NAME = "ormlite_config.txt";

    /**
     * Array order is the order in which writeConfigFile emits the entries and the order in which
     * DatabaseHelper.onCreate creates the tables.
     */
    public static final Class<?>[] MODELS = {
            Meet.class,
            MeetComment.class,
            Traveller.class,
            MeetSubscription.class,
            Operator.class,
            Tour.class,
            TourIncludable.class,
            TourItineraryEntry.class,
            TourMetaData.class,
    };

    public static void main(String[] args) throws Exception {
        // Cuts the working directory at "target" and targets the project's res/raw. Example:
        // "/w/proj/target/x" gives "/w/proj/" + "/src/main/res/raw/ormlite_config.txt".
        File configFile = new File(new File("").getAbsolutePath().split("target")[0] + File.separator + "src" + File.separator + "main" + File.separator + "res" + File.separator + "raw", ORMLITE_CONFIGURATION_FILE_NAME);
        // Any earlier file is removed before writing, so each run starts with no file present; the
        // result of delete is not checked.
        if (configFile.exists()) {
            configFile.delete();
        }

        // writeConfigFile reads the ORMLite annotations of each listed class to build the file.
        writeConfigFile(configFile, MODELS);
    }
}
