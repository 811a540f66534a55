/*
 * Fills in the shared license activation dialog with this application's dialog title, product
 * name, version string, a light green top banner with a 40x40 icon, the application preferences,
 * and the two preference keys for the license directory and the license server.
 */
package merlin.gui;

import common.PathfinderLM;

import java.awt.Color;

import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;

import thunderheadeng.license3.TopBanner;

public class ActivationDlg extends thunderheadeng.license3.ActivationDlg {

	private static final long serialVersionUID = 128935243219437023L;

	public ActivationDlg(JFrame owner, PathfinderLM lm) {
		super(	owner,
				lm,
				Intl.intl("Licensing and Activation"),
				"Pathfinder",
				"Pathfinder 2024.1.0702",
				new TopBanner(
							  "Pathfinder 2024.1.0702",
							  "",
					new Color(.61f,.93f,.76f),						// green
							  guiUtil.loadMerlinIcon("pathfinder_40x40.png")),
				MerlinApp.getApp().getPrefs(),
				MerlinPrefs.KEY_LICENSEDIR_PROP,
				MerlinPrefs.KEY_LICENSEDSERVER_PROP);
	}
}
