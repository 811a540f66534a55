package merlin.gui;

import common.PathfinderLM;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.border.Border;

import merlin.Intl;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiURLLabel;
import thunderheadeng.scene3d.gui.GPUInfoPnl;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;

public class AboutDlg extends guiDialog{

	private static final long serialVersionUID = -6241127823308207924L;

	public AboutDlg(JFrame parent, PathfinderLM licenseMgr, Supplier<IRenderSurface.OpenGLInfo> getRenderInfo){
		super(parent, "Pathfinder 2024.1.0702", 1);

		//main background panel
		guiPanel overlay = newCanvas(false);

		//inner canvas set to transparent, only needed to avoid having to set opacity to false on a per component basis
		guiPanel inside = new guiPanel();
		inside.setBackground(new Color(0,0,0,0));
		overlay.add(inside);

		//main grid helper
		GridBagHelper overlaygb = new GridBagHelper(inside, true);
		// Row spacing is zeroed so that all vertical gaps come only from the explicit strut rows
		// that addEmptyRow inserts.
		overlaygb.rowSpace = 0;

		//version info section
		overlaygb.addRow(new Object[]{String.format("%s: %s", Intl.intl("Revision"), "2024.1.0702"), 0});
		addEmptyRow(overlaygb);
		overlaygb.addRow(new Object[]{new guiLabel(guiUtil.loadMerlinIcon("pathfinder_logo_title_48.png"))});
		addEmptyRow(overlaygb);

		//company section
		String company = Intl.intl("Developed by Thunderhead Engineering Consultants, Inc.");
		Component address = init(new guiURLLabel("http://www.vendor.example"));
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		String copyright = String.format(Intl.intl("Copyright (c) 2008-%d All Rights Reserved."), thisYear);
		String localizationCredit = Intl.intl("Localization Credit");
		String license = licenseMgr.getDescription();
		Runtime rt = Runtime.getRuntime();
		// The three values are Runtime free, total and max memory, in that order. Each byte count
		// is divided by 1024 twice with integer truncation, so 536870912 bytes shows as 512 MB.
		String rtLbl = String.format(Intl.intl("Free Java Memory:  %d MB\nJava Memory Limit:  %d MB\nJava Max Memory:  %d MB"),
				rt.freeMemory()/1024/1024,
				rt.totalMemory()/1024/1024,
				rt.maxMemory()/1024/1024);

		overlaygb.addFilledRow(company);
		overlaygb.addFilledRow(address);
		addEmptyRow(overlaygb);
		overlaygb.addFilledRow(copyright);
		// The credit row is added only when the lookup returns text that differs from the key
		// string itself.
		if(!localizationCredit.equals("Localization Credit"))
			overlaygb.addFilledRow(localizationCredit);
		// The license text and the memory text go through lbl, so their embedded newlines render
		// as separate lines in the label.
		overlaygb.addFilledRow(lbl(license));
		addEmptyRow(overlaygb);
		overlaygb.addFilledRow(lbl(rtLbl));

		//graphics information pane panel
		addEmptyRow(overlaygb);
		overlaygb.addTitle(Intl.intl("GPU Information"));
		addEmptyRow(overlaygb);
		GPUInfoPnl gpuPnl = new GPUInfoPnl(getRenderInfo, true);
		overlaygb.addIdentRow(new Object[]{gpuPnl, 0, 1.0});
		

		// grid helper logo
		addEmptyRow(overlaygb);
		overlaygb.addRow(new Object[]{new guiLabel(thunderheadeng.gui.guiUtil.loadTeciIcon("teci_logo.png")), 0});

		addEmptyRow(overlaygb);
		overlaygb.finalizeRows();

		//add main background panel
		getDialogPane().add(overlay, BorderLayout.CENTER);

		/////////////BUTTONS//////////////
		JButton ok = getButton(1);

		// show disclaimer
		JButton legal = new JButton(Intl.intl("Disclaimer"));
		legal.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent evt){
				showDisclaimer();
			}
		});
		
		// show credits
		JButton credits = new JButton(Intl.intl("Credits"));
		credits.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				showCredits();
			}
		});
		
		//add disclaimer button, make sure ok stays default button
		setButtons(new JComponent[]{legal, credits, ok});
		getRootPane().setDefaultButton(ok);
	}
	
	/**
	 * Opens a second modal dialog on an indented canvas. Each library name is appended after a
	 * newline and eight spaces, and lbl then turns those newlines into HTML breaks, which gives an
	 * indented list under the heading.
	 */
	private void showCredits(){
		guiDialog dlg = new guiDialog(this, Intl.intl("Credits"), 1);
		
		guiPanel canvas = newCanvas(true);
		GridBagHelper gb = new GridBagHelper(canvas, false);
		gb.rowSpace = 0;
		
		String[] libs = new String[]{
			"FreeImage v3.18.0", "FreeType v2.2.1", "FTGL v2.15", "VTK v6.3.0"
		};
		StringBuilder libStr = new StringBuilder(Intl.intl("Pathfinder uses the following open source libraries:\n"));
		for(String lib:libs){
			libStr.append('\n').append("        ").append(lib);
		}
		
		gb.addFilledRow(lbl(libStr.toString()));
		addEmptyRow(gb);
		
		String ack = Intl.intl("Pathfinder includes textures, 3D models, and animations from the following:");
		gb.addFilledRow(ack);
		// The eight-space string in the first cell indents each credit row to line up with the
		// library list above.
		gb.addRow(new Object[]{"        ", new guiLabel(guiUtil.loadMerlinIcon("axyz_logo32.png")), "(aXYZ design)", 0});
		gb.addRow(new Object[]{"        ", "GameTextures.com"});
		gb.addRow(new Object[]{"        ", "Font Awesome"});
		
		gb.finalizeRows();
		
		dlg.getDialogPane().add(canvas, BorderLayout.CENTER);
		dlg.doModal();
	}
	
	private void showDisclaimer() {
		String msg =
"Example Vendor makes no warranty, expressed or implied, to \n" +
"users of Pathfinder, and accepts no responsibility for its use. Users of Pathfinder\n" +
"assume sole responsibility under Federal law for determining the appropriateness\n" +
"of its use in any particular application, for any conclusions drawn from the\n" +
"results of its use, and for any actions taken or not taken as a result of\n" +
"analyses performed using these tools.";
		
		// The message box is parented to this dialog, so it opens over the about dialog and must
		// be dismissed before the about dialog takes input again.
		JOptionPane.showMessageDialog(this, msg, Intl.intl("Disclaimer"), JOptionPane.INFORMATION_MESSAGE);
	}

	private static void addEmptyRow(GridBagHelper gb){
		// Adds a row holding a 12-pixel vertical strut, which gives a fixed gap between sections
		// because the helper's own row spacing is zero.
		gb.addRow(new Object[]{Box.createVerticalStrut(12), 0});
	}

	private static JComponent lbl(String msg){
		// Every newline becomes a br tag and the text gets an html prefix, so Swing renders it as
		// HTML with line breaks. For example, "a\nb" becomes "<html>a<br>b".
		msg = "<html>" + msg.replaceAll("[\n]", "<br>");
		return new guiLabel(msg);
	}

	private static<T extends Component> T init(T comp){
		// An alpha of zero makes the background fully transparent, so the component shows the
		// white canvas behind it.
		comp.setBackground(new Color(1f, 1f, 1f, 0f));
		return comp;
	}

	/**
	 * Creates a white panel with a black line border. When indentBorder is true, a compound border
	 * adds six pixels of empty padding on every side inside the line.
	 */
	private static guiPanel newCanvas(boolean indentBorder){
		guiPanel overlay = new guiPanel();
		overlay.setBackground(Color.WHITE);
		Border border = BorderFactory.createLineBorder(Color.BLACK);
		if(indentBorder)
			border = BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(6, 6, 6, 6));
		overlay.setBorder(border);
		return overlay;
	}
}
