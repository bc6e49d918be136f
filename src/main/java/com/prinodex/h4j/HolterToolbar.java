/*
 * Builds the main window's toolbar of toggle buttons from a fixed command list, filtered by option
 * and feature checks. Every button joins one ButtonGroup, together with a hidden dummy button that
 * is selected to show no command. enabled() switches all buttons and some menus together, and
 * press() copies a command's pressed state to the buttons and check-box menu items. When the
 * update button exists and is visible, a Swing Timer flashes it red while the dirty flag is set,
 * and opening or closing a patient clears that flag. The constructor stores itself in the static
 * instance that dirty() goes through.
 */
package com.prinodex.h4j;

import com.prinodex.share.Feature;
import com.prinodex.share.PurePatient;
import com.prinodex.share.Res;
import com.prinodex.share.S;
import com.prinodex.share.StringIcon;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.Timer;

public class HolterToolbar extends JToolBar {
  static final ECmd[] OptionGt0 = {
    ECmd.CmdBin, ECmd.CmdSig, ECmd.CmdEcg, ECmd.CmdPage, ECmd.CmdTrend, ECmd.CmdHour, ECmd.CmdReport,
    ECmd.CmdUpdate,
  };

  /**
   * This shorter list replaces OptionGt0 when the basic option is on.
   */
  static final ECmd[] OxiM2 = {
    ECmd.CmdTrend, ECmd.CmdPage, ECmd.CmdEcg, ECmd.CmdHour, ECmd.CmdReport
  };

  /**
   * Set by the constructor; until then dirty() does nothing.
   */
  public static HolterToolbar instance;

  ButtonGroup     _group = new ButtonGroup();
  /**
   * It joins only the group, never the toolbar, and because a ButtonGroup allows one selection,
   * selecting it clears every real button.
   */
  JToggleButton _dummy = new JToggleButton();
  JToggleButton _update;

  public Insets   getInsets() {
    return Res.Inset0;
  }

  boolean _isDirty;

  static void dirty(boolean x) {
    if (instance != null) {
      instance.setDirty(x);
    }
  }

  HolterToolbar() {
    ECmd[]  bart    = OptionGt0;
    int     fontSz  = HolterApplicationModel.model().ini().toolbarFontSz();
    Font    f       = fontSz > 0 ? new Font("Dialog", Font.BOLD, fontSz) : null;
    // A spare button that carries the toolbar font, when one is configured, and is handed to
    // StringIcon.setFM.
    JButton fM      = new JButton("X");

    instance = this;

    if (Opt.optInstance.isBasic()) {
      bart = OxiM2;
    }

    setFloatable(false);
    setRollover(true);

    if (f != null) {
      fM.setFont(f);
    }

    StringIcon.setFM(fM);

    // CmdSig needs its feature to be active, CmdBin needs the bin option, and CmdUpdate is left
    // out when there is no board; otherwise CmdUpdate becomes _update, and testUpdate() sets
    // whether it is visible.
    for (int i = 0; i < bart.length; i++) {
      if (bart[i] == ECmd.CmdSig) {
        if (!Feature.MAIN_CRITICAL_EVENTS.isActive()) {
          continue;
        }
      }
      String cmd  = bart[i].getName();
      String txt  = S.ifAnd(cmd);
      JToggleButton button  = new MainWindowButton(txt, cmd, S.help(cmd));

      if (f != null) {
        button.setFont(f);
      }

      if (bart[i] == ECmd.CmdBin && !Opt.optInstance.isBin()) {
        continue;
      }

      if (bart[i] == ECmd.CmdUpdate) {
        if (Opt.optInstance.noBoard()) {
          continue;
        }

        _update = button;
        testUpdate();
      }

      // Each button sends its action through the frame's dispatcher, so H4JFrame.instance must
      // exist before this toolbar.
      button.addActionListener(H4JFrame.instance.getUICommandDispatcher());
      _group.add(button);
      add(button);
    }

    _group.add(_dummy);
    enabled(false);

    if (!HolterApplicationModel.model().ini().reviewBar() ||
          Opt.optInstance.isFlash()) {
      setVisible(false);
    }

    HolterApplicationModel.model().addPatientListener(new PatientAdapter() {
      public void patientOpened(PurePatient pat) {
        dirty(false);
      }

      public void patientClosing(PurePatient pat) {
        dirty(false);
      }
    });
  }

  public void enabled(boolean isEnabled) {
    ECmd[]  noenable  = {
      ECmd.CmdPage, ECmd.CmdHRVScatter, ECmd.Cmd12Strips
    };

    Enumeration<AbstractButton> e = _group.getElements();

    while (e.hasMoreElements()) {
      JToggleButton b = (JToggleButton) e.nextElement();
      b.setEnabled(isEnabled);
    }

    for (int i = 0; i < noenable.length; i++) {
      String  menuName  = noenable[i].getName();
      JMenu menu      = S.menuGetMenu(Menu.menuInstance, menuName);

      // Disabling turns off all three menus, but enabling leaves the last one alone: enabled(true)
      // enables the Page and HRVScatter menus and skips Cmd12Strips.
      if (menu != null && (!isEnabled || i < noenable.length - 1)) {
        menu.setEnabled(isEnabled);
      }
    }

    ApplicationView.getInstance().hackHRVMenu();
  }

  // Note:  Radiobuttons and check boxes out of sync if you have been toggling
  // through "normal" UI and then use command line to set state.
  // Which is not a common thing to do anyway.
  public void press(String cmd, boolean isPushed) {
    if (isPushed) {
      Enumeration<AbstractButton> e = _group.getElements();

      while (e.hasMoreElements()) {
        JToggleButton b = (JToggleButton) e.nextElement();

        // Button commands must match exactly, while check items below match without regard to
        // case; only the first match of each kind is changed.
        if (b.getActionCommand().equals(cmd)) {
          b.setSelected(true);
          break;
        }
      }

      for (int i = 0; i < Menu._check.size(); i++) {
        JCheckBoxMenuItem cb  = (JCheckBoxMenuItem) Menu._check.get(i);

        if (cb.getActionCommand().equalsIgnoreCase(cmd)) {
          cb.setState(true);
          break;
        }
      }
    } 
    else {
      // Select the hidden dummy so no toolbar button stays pressed
      _dummy.setSelected(true);
      // Every check item is cleared, whatever cmd is.
      for (int i = 0; i < Menu._check.size(); i++) {
        JCheckBoxMenuItem cb  = (JCheckBoxMenuItem) Menu._check.get(i);
        cb.setState(false);
      }
    }
  }

  /**
   * The update button shows only when automatic reprocessing is off.
   */
  void testUpdate() {
    if (_update != null) {
      _update.setVisible(!HolterApplicationModel.model().ini().autoReprocess());
    }
  }
  
  void setDirty(boolean doFlash)  {
    // Flashing starts only when the flag goes from clean to dirty, so repeated calls do not start
    // more timers.
    if (!doFlash || _update == null) {
      _isDirty = doFlash;
      return;
    }

    if (!_isDirty) {
      _isDirty = true;
      dirtySetup();
    }
  }

  private void dirtySetup() {
    if (!_update.isVisible()) {
      return;
    }

    final Timer timer = new Timer(1000, null);
    final long  time  = S.time();
    final Color back  = _update.getBackground();

    _update.setContentAreaFilled(true);
    timer.start();
    timer.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (HolterToolbar.this._isDirty && _update.isVisible()) {
          // Cycles every four S.time() units, red for the first two and the original color for the
          // other two.
          long  t = (S.time() - time) % 4;

          _update.setBackground(t < 2 ? Color.red : back);
          _update.repaint();
          return;
        }

        // When the flag is cleared or the button is hidden, the flag is reset, the original
        // background comes back and the timer stops.
        HolterToolbar.this._isDirty = false;

        if (HolterToolbar.this._update.isVisible()) {
          _update.setContentAreaFilled(false);
          _update.setBackground(back);
          _update.repaint();
        }

        timer.stop();
      }
    });
  }
}
