/*
 * Declares the texts that many screens share; GWT generates the implementation and uses each
 * @DefaultMessage unless a locale supplies its own.
 */
package com.peldavik.ui.webconsole.client.ui.shareresources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.Messages;

/**
 * Texts used by many screens.
 */
public interface SharedMessages extends Messages {
  /**
   * A field in an interface is implicitly static final, so every screen shares this one generated
   * instance.
   */
  SharedMessages MESSAGES = GWT.create(SharedMessages.class);

  @DefaultMessage("Cancel")
  String cancelButtonText();

  @DefaultMessage("OK")
  String ok();

  @DefaultMessage("Close")
  String close();

  @DefaultMessage("Create")
  String create();

  @DefaultMessage("Save")
  String save();

  @DefaultMessage("Discard")
  String discard();

  @DefaultMessage("Add")
  String add();

  @DefaultMessage("Remove")
  String remove();

  /**
   * The default text is the single ellipsis character, not three dots; VolumesScreen appends it
   * directly to its menu labels.
   */
  @DefaultMessage("\u2026")
  @Description("Appended to menu entries that open a dialog")
  String elipsis();

  @DefaultMessage("Only run tasks in the maintenance window")
  String scheduleTasks();

  @DefaultMessage("Please correct the invalid input.")
  String invalidInput();
}
