/*
 * Drives disk slot LEDs in a SAS enclosure through sg_ses and maps each disk to its enclosure
 * element. A disk's SAS address comes from the ID_PATH line of udevadm output. The enclosure's aes
 * page output fills indexBySasAddress, which maps those addresses to ElementIndex values.
 * getSasAddress() turns a device into an index=N slot string, and setLedStatus() parses that
 * string back to build sg_ses --set or --clear commands. The map is shared state: it is refilled
 * on a lookup miss and pruned by forgetDevice().
 */
package com.peldavik.common.device;

import com.google.common.base.Strings;
import com.peldavik.constants.StringConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$LEDStatus;
import com.peldavik.util.ShellCommand;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SgSesEnclosureController implements EnclosureLedController {
  /**
   * Shared by indexPattern and ElementIndex.toString(), so slot strings returned by
   * getSasAddress() parse back in setLedStatus().
   */
  public static final String INDEX_PREFIX = "index=";
  private final static StringConstant sgSesCommand =
      new StringConstant("deviceManager.sgsesCommand", "sudo sg_ses");
  private static final String ledSuccessMessage = "LED control success with sg_ses command";
  private static final String ledFailureMessage = "LED control failure with sg_ses command";
  private final String udevadmCommand = "sudo udevadm info -q property";
  /**
   * The query prefix ends in a space for the enclosure name to be appended. The set and clear
   * prefixes end at "=" so the element name, ident or fault, follows directly.
   */
  private final String sasQueryCommand = sgSesCommand.get() + " -p aes ";
  private final String ledSetCommand = sgSesCommand.get() + " -p2 --set=";
  private final String ledClearCommand = sgSesCommand.get() + " -p2 --clear=";
  /**
   * Captures exactly 16 lowercase hex digits after 0x, without the 0x. The same group form is used
   * for udev and sg_ses output, so keys match.
   */
  private final static String sasAddressRegex = "0x([0-9a-f]{16})";
  /**
   * Example match: ID_PATH=pci-0000:00:1f.2-sas-0x5000c500aabbccdd-lun-0, whose group 1 is the 16
   * digits after 0x. Anything may follow the address.
   */
  private final static Pattern udevSasPathPattern = Pattern.compile(
      "ID_PATH=pci-[0-9a-f]{4}:[0-9a-f]{2}:[0-9a-f]{2}\\.\\d-sas-" + sasAddressRegex + ".*");
  /**
   * \h needs at least one leading horizontal whitespace, so unindented lines never match.
   */
  private final static Pattern elementIndexPattern = Pattern
      .compile("\\h+Element index: (\\d+).*");
  private final static Pattern sasAddressPattern = Pattern
      .compile("\\h+SAS address: " + sasAddressRegex);
  /**
   * Marks that no element index is waiting for its SAS address line.
   */
  private final static int noIndex = -1;
  /**
   * Group 1 is the digits; an optional whitespace-led tail is allowed, so "index=12" and "index=12
   * extra" both match, but "index=12x" does not.
   */
  final static Pattern indexPattern = Pattern.compile(INDEX_PREFIX + "(\\d+)(\\h.+)?");

  // maps the SAS address of a disk to its element index in the enclosure
  Map indexBySasAddress;
  private final String enclosureDevice;

  /**
   * The caller's map is kept by reference and changed in place by parseSasDevices() and
   * forgetDevice().
   */
  SgSesEnclosureController(String enclosureDeviceName, Map sasAddressIndexes) {
    this.indexBySasAddress = sasAddressIndexes;
    enclosureDevice = enclosureDeviceName;
  }

  /**
   * Only the first line starting with ID_PATH= is tried. If there is none, line is null after the
   * loop and an empty string is matched instead, so the result is "".
   */
  String parseSasAddress(String command_output) throws IOException {
    BufferedReader reader = new BufferedReader(new StringReader(command_output));
    String line, sasAddress = "";

    while ((line = reader.readLine()) != null) {
      if (line.startsWith("ID_PATH=")) {
        break;
      }
    }
    Matcher ma = udevSasPathPattern.matcher(line != null ? line : "");
    if (ma.matches() && ma.groupCount() == 1) {
      sasAddress = ma.group(1);
    }
    return sasAddress;
  }

  /**
   * Returns the device's SAS address, or "" when udevadm exits nonzero, throws, or its output has
   * no parsable ID_PATH. Each failure is logged, so callers only test for empty.
   */
  String resolveSasAddress(String deviceName) {
    try {
      ShellCommand process = new ShellCommand(null);
      process.execute(udevadmCommand + " " + "/dev/" + deviceName);
      int exit_code = process.getExitCode();

      if (exit_code != 0) {
        Logging.logMessage(Logging.LEVEL_ERROR, this, "failed to read sas device: %s", process.getOutput() + " exit code: " + exit_code);
        return "";
      } else {
        String sasAddressForDevice = parseSasAddress(process.getOutput());
        if (Strings.isNullOrEmpty(sasAddressForDevice)) {
          Logging.logMessage(Logging.LEVEL_ERROR, this, "could not parse sas address of device : /dev/%s", deviceName);
        }
        return sasAddressForDevice;
      }
    } catch (IOException | InterruptedException e) {
      Logging.logMessage(Logging.LEVEL_ERROR, this, "failed to read sas device: %s",e);
      return "";
    }
  }

  /**
   * Works as a two-state scan. An Element index line arms elementIndex, and the next SAS address
   * line is stored under that index and disarms it. While armed, another Element index line is
   * ignored, so each address pairs with the first index seen after the last pairing. Example: "
   * Element index: 3" then "    SAS address: 0x5000c500aabbccdd" stores 5000c500aabbccdd mapped to
   * index 3. Existing entries are not cleared, and a repeated address overwrites its old index.
   * The method returns true only if at least one entry was stored.
   */
  boolean parseSasDevices(String command_output) throws IOException {
    BufferedReader reader = new BufferedReader(new StringReader(command_output));
    String line;

    int elementIndex = noIndex;
    boolean foundAny = false;

    while ((line = reader.readLine()) != null) {
      Matcher ma = elementIndexPattern.matcher(line);
      if (ma.matches() && ma.groupCount() > 0 && elementIndex == noIndex) {
        elementIndex = Integer.parseInt(ma.group(1));
        continue;
      }
      // Address lines seen while no index is armed are skipped.
      if (elementIndex > noIndex) {
        ma = sasAddressPattern.matcher(line);
        if (ma.matches() && ma.groupCount() > 0) {
          if (ma.group(1).equals("0000000000000000")) {
            // sort of 'garbage' sas address, we ignore this device
            elementIndex = noIndex;
            continue;
          }
          indexBySasAddress.put(ma.group(1), new ElementIndex(elementIndex));
          elementIndex = noIndex;
          if (!foundAny) {
            foundAny = true;
          }
        }
      }
    }

    return foundAny;
  }

  /**
   * Failures are only logged, and the map keeps whatever it held before.
   */
  void loadSasDevices(String enclosureDeviceName) {
    try {
      ShellCommand process = new ShellCommand(null);
      process.execute(sasQueryCommand + enclosureDeviceName);
      int exit_code = process.getExitCode();

      if (exit_code != 0) {
        Logging.logMessage(Logging.LEVEL_ERROR, this, "failed to parse sas devices: " + process.getOutput() + " error code:"
            + exit_code);
      } else {
        if (parseSasDevices(process.getOutput())) {
          Logging.logMessage(Logging.LEVEL_INFO, this, "successfully parsed sas devices");
        } else {
          Logging.logMessage(Logging.LEVEL_ERROR, this, "failed to parse sas devices: no devices were parsed");
        }
      }
    } catch (IOException | InterruptedException e) {
      Logging.logMessage(Logging.LEVEL_ERROR, this, "failed to parse sas devices: %s", e);
    }
  }

  /**
   * Sets the enclosure LED of the given enclosure slot to ledStatus.
   * 
   * @param deviceId the id of the device.
   * @param devicePath the name of the device.
   * @param enclosureSlot enclosure slot of the device
   * @param ledStatus the LED status to set
   * @return true on success, false on failure
   */
  @Override
  public boolean setLedStatus(long deviceId, String devicePath, String enclosureSlot,
      DIRDATAMODEL$StorageDevice$LEDStatus ledStatus) {
    try {
      // enclosureSlot must be of the form index=N. Anything else gives an empty index and returns
      // false without running a command.
      ElementIndex elementIndex = new ElementIndex(enclosureSlot);
      if (elementIndex.isEmpty()) {
        Logging.logMessage(Logging.LEVEL_ERROR, this, ledFailureMessage
            + " (id: %s, device name:%s, LED Status:%s): invalid device location: %s",
            deviceId, devicePath, ledStatus, enclosureSlot);
        return false;
      }
      // E.g. slot "index=4" gives "--index=4 " followed by the enclosure device name, so a locate
      // becomes "sudo sg_ses -p2 --set=ident --index=4 <enclosure>".
      String type_index = "--" + elementIndex.toString() + " " + enclosureDevice;
      String command;

      ShellCommand process = new ShellCommand(null);

      switch (ledStatus) {
        // OFF needs two commands: ident is cleared first, and fault is cleared below. If the first
        // command fails, false is returned and fault is left as it was.
        case OFF:
          // make sure previous locate, fail is cleared
          process.execute(ledClearCommand + "ident " + type_index);
          if (process.getExitCode() != 0) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, ledFailureMessage
                + " (id: %s, device name:%s, LED Status:%s): " + process.getOutput()
                + " error code: " + process.getExitCode(), deviceId, devicePath, ledStatus);
            return false;
          }
          command = ledClearCommand + "fault " + type_index;
          break;
        case LOCATE:
          command = ledSetCommand + "ident " + type_index;
          break;
        case FAIL:
          command = ledSetCommand + "fault " + type_index;
          break;
        // Any other status value is rejected without running a command.
        default:
          Logging.logMessage(Logging.LEVEL_ERROR, this, ledFailureMessage
              + " (id: %s, device name:%s, LED Status:%s): %s", deviceId, devicePath,
              ledStatus, "invalid LED status");
          return false;
      }

      // For OFF this is the second command run through the same ShellCommand instance.
      process.execute(command);
      int exit_code = process.getExitCode();

      if (exit_code != 0) {
        Logging.logMessage(Logging.LEVEL_ERROR, this, ledFailureMessage
            + " (id: %s, device name:%s, LED Status:%s): " + process.getOutput()
            + " error code: " + exit_code + " command: " + command, deviceId, devicePath,
            ledStatus);
        return false;
      } else {
        Logging.logMessage(Logging.LEVEL_INFO, this,
            ledSuccessMessage + " (id: %s, device name:%s, LED Status:%s)", deviceId,
            devicePath, ledStatus);
        return true;
      }
    } catch (IOException | InterruptedException e) {
      Logging.logMessage(Logging.LEVEL_ERROR, this,
          ledFailureMessage + " (id: %s, device name:%s, LED Status:%s): %s", deviceId,
          devicePath, ledStatus, e);
      return false;
    }
  }

  /**
   * Determine enclosure slot of the device of the event (based on SAS address)
   * 
   * @param event the device event
   * @return string representation of the enclosure slot if successful,
   *         empty string if there was a failure reported.
   */
  @Override
  public String getSasAddress(DeviceEvent event) {
    // Despite the name, this returns the slot string index=N, not the address.
    String deviceName = event.getDeviceName();

    if (Strings.isNullOrEmpty(deviceName)) {
      Logging.logMessage(Logging.LEVEL_WARN, this,
          "could not get device info: device name is invalid");
      return "";
    }

    String deviceSasAddress = resolveSasAddress(deviceName);
    if (Strings.isNullOrEmpty(deviceSasAddress)) {
      return "";
    }

    // lookup in index map
    ElementIndex elementIndex = (ElementIndex) indexBySasAddress.get(deviceSasAddress);
    if (elementIndex == null) {
      // try reloading the slot address map from enclosure:
      loadSasDevices(enclosureDevice);
      elementIndex = (ElementIndex) indexBySasAddress.get(deviceSasAddress);
      if (elementIndex != null) {
        return elementIndex.toString();
      } else {
        Logging.logMessage(Logging.LEVEL_ERROR, this,
            "could not find sas address: %s in enclosure: %s", deviceSasAddress,
            enclosureDevice);
        return "";
      }
    } else {
      return elementIndex.toString();
    }
  }

  /**
   * Removes the device's entry so that a later lookup of its address reloads from the enclosure.
   * If the address cannot be resolved, nothing is removed.
   */
  @Override
  public void forgetDevice(String deviceName) {
    if (Strings.isNullOrEmpty(deviceName)) {
      return;
    }
    String deviceSasAddress = resolveSasAddress(deviceName);
    if (Strings.isNullOrEmpty(deviceSasAddress)) {
      return;
    }
    indexBySasAddress.remove(deviceSasAddress);
  }
}
