/*
 * The creator job: a project folder and a build folder fill the creator, the list editor changes
 * the model list, Save writes a flash config that loading restores, Generate writes a package that
 * the flasher loads, and an empty project name is refused.
 */
package nordetra.engines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static zensanix.engines.GuiTestSupport.*;

import common.stringarraybuilder.StringArrayBuilderWindow;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import zensanix.engines.MainEngine;

class CreatorTest {

    @Test
    void projectAndBuildFillTheCreatorAndItsPackageLoadsInTheFlasher() throws Exception {
        // The project folder holds airconfig.json and partitions.csv, which select_projectlocation
        // reads; later asserts check the device name and the app offsets taken from them.
        Path project = Files.createDirectories(home.resolve("project"));
        Files.writeString(project.resolve("airconfig.json"), "{\"airconfig\":{\"projectname\":\"demo\",\"device\":\"dev\","
                + "\"swversion\":\"1.2\",\"build\":\"5\",\"model\":[\"m1\"],\"hardware\":[\"h1\"]}}");
        Files.writeString(project.resolve("partitions.csv"), "nvs, data, nvs, 0x9000, 0x6000\nphyapp, data, phy, 0xf000, 0x1000\n"
                + "factory, app, factory, 0x10000, 1M\nota_0, app, ota_0, 0x110000\n");
        // The build folder carries the two images that flasher_args.json names under flash_files,
        // plus the flash settings that set_buildDir reads.
        Path build = Files.createDirectories(project.resolve("build"));
        Files.writeString(Files.createDirectories(build.resolve("bootloader")).resolve("bootloader.bin"), "BOOT");
        Files.writeString(build.resolve("demo.bin"), "APP");
        Files.writeString(build.resolve("flasher_args.json"), "{\"flash_settings\":{\"flash_mode\":\"qio\",\"flash_size\":\"4MB\","
                + "\"flash_freq\":\"80m\"},\"extra_esptool_args\":{\"after\":\"hard_reset\",\"chip\":\"esp32\"},"
                + "\"app\":{\"file\":\"demo.bin\",\"encrypted\":\"true\"},"
                + "\"flash_files\":{\"0x1000\":\"bootloader/bootloader.bin\",\"0x10000\":\"demo.bin\"}}");

        MainEngine flasher = startProgram();
        flasher.openCreator();
        waitFor(() -> CreatorMainwindow.get_instance() != null && CreatorMainwindow.get_instance().isShowing(), 10000);
        // The creator engine is a private field of the flasher, so it is read by reflection.
        CreatorMainengine creator = (CreatorMainengine) field(flasher, "creatorengine");

        // The dialog watcher from GuiTestSupport takes this file once, approves the chooser that
        // select_projectlocation opens with it, and clears it so a later chooser is left alone.
        fileToChoose = project.toFile();
        creator.select_projectlocation();
        assertEquals("dev", creator.get_devicename());
        creator.set_buildDir(build);
        assertEquals("qio", creator.get_flash_mode());
        // flasher_args.json marks the app as encrypted "true", and the creator is expected to turn
        // that into the flash kind "encrypted".
        assertEquals("encrypted", creator.get_flash_kind());
        // partitions.csv places factory at 0x10000 and ota_0 at 0x110000, so the second data entry
        // is expected to carry both offsets joined by a comma.
        assertEquals("0x10000,0x110000", creator.get_datafileslist().get(1).get_data_offset());

        creator.openModelWindow();
        waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof StringArrayBuilderWindow && w.isShowing()), 5000);
        Window editor = Arrays.stream(Window.getWindows()).filter(w -> w instanceof StringArrayBuilderWindow && w.isShowing()).findFirst().get();
        // The editor's field and buttons are driven on the event thread; Add puts "m2" after the
        // loaded "m1", and Save hands the list back to the creator.
        SwingUtilities.invokeAndWait(() -> {
            ((JTextField) named(editor, "newstring_TF")).setText("m2");
            ((AbstractButton) named(editor, "Add")).doClick();
            ((AbstractButton) named(editor, "Save")).doClick();
        });
        assertEquals(Arrays.asList("m1", "m2"), creator.get_modelList());

        // An empty task on the event thread returns only after the work queued by the Save click
        // has run, so saveflashconfig sees the new model list.
        SwingUtilities.invokeAndWait(() -> { });
        creator.saveflashconfig();
        creator.set_swversion("changed");
        // Reloading the saved config must bring back the swversion changed just before, the model
        // list, and three data entries.
        creator.flashdataSelected(project.resolve("flashconfig.json").toFile());
        assertEquals("1.2", creator.get_swversion());
        assertEquals(Arrays.asList("m1", "m2"), creator.get_modelList());
        assertEquals(3, creator.get_datafileslist().size());
        // A config with only a project name keeps the earlier swversion and build but leaves no
        // data files, as the next asserts expect.
        Path bare = Files.writeString(project.resolve("bare.json"), "{\"update\":{\"projectname\":\"demo\"}}");
        creator.flashdataSelected(bare.toFile());
        assertEquals("1.2", creator.get_swversion());
        assertEquals("5", creator.get_build());
        assertTrue(creator.get_datafileslist().isEmpty());
        // The full config is loaded again so that generate works on complete data.
        creator.flashdataSelected(project.resolve("flashconfig.json").toFile());

        SwingUtilities.invokeAndWait(() -> { });
        creator.generate();
        // The package is named after the project name "demo", and the flasher must load it with
        // the offsets and models the creator held.
        assertTrue(flasher.flashdataSelected(project.resolve("demo.upd")));
        assertEquals("0x10000,0x110000", flasher.get_data().get(1).get_data_offset());
        assertEquals(Arrays.asList("m1", "m2"), flasher.get_modelsList());

        Files.delete(project.resolve("demo.upd"));
        // With an empty project name, the package name would shrink to ".upd"; the next asserts
        // expect no such file and a dialog about the project name.
        SwingUtilities.invokeAndWait(() -> ((JTextField) named(CreatorMainwindow.get_instance(), "projectname_TF")).setText(""));
        dialogMessages.clear();
        creator.generate();
        assertFalse(Files.exists(project.resolve(".upd")));
        waitFor(() -> dialogMessages.stream().anyMatch(m -> m.toLowerCase().contains("project name")), 5000);
    }
}
