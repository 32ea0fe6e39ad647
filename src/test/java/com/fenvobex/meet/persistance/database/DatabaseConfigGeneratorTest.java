package com.fenvobex.meet.persistance.database;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Runs the generator from the project root, as the README says, and compares what it writes with
 * the committed res/raw/ormlite_config.txt: a model changed without regenerating fails here. The
 * committed file is put back afterwards.
 */
public class DatabaseConfigGeneratorTest {

    private static final Path CONFIG = Paths.get("src", "main", "res", "raw", "ormlite_config.txt");

    @Test
    public void writesTheCommittedConfigForTheModels() throws Exception {
        byte[] committed = Files.readAllBytes(CONFIG);
        try {
            DatabaseConfigGenerator.main(new String[0]);
            assertEquals(withoutDate(committed), withoutDate(Files.readAllBytes(CONFIG)));
        } finally {
            Files.write(CONFIG, committed);
        }
    }

    private static String withoutDate(byte[] config) {
        return new String(config, StandardCharsets.UTF_8).replaceFirst("(?m)^# generated on .*\n", "");
    }
}
