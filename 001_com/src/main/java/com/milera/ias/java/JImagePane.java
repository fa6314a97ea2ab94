/*
 * Paints a background image on a Swing panel, centred when the mode is exactly "Centre" and at the
 * top-left otherwise; each setter calls repaint, so the change shows on the next paint and a null
 * image leaves the plain panel.
 */
package com.milera.ias.java;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * 显示图片的面板，"Centre" 模式下图片居中显示，其他模式从左上角显示
 */
public class JImagePane extends JPanel {

	private static final long serialVersionUID = 1L;
	private Image backgroundImage;
	private String imageDisplayMode;

	public void setImageDisplayMode(String imageDisplayMode) {
		this.imageDisplayMode = imageDisplayMode;
		repaint();
	}

	public void setBackgroundImage(Image backgroundImage) {
		this.backgroundImage = backgroundImage;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (backgroundImage == null) {
			return;
		}
		int w = backgroundImage.getWidth(this);
		int h = backgroundImage.getHeight(this);
		if ("Centre".equals(imageDisplayMode)) {
			// A 100x50 image in a 300x200 panel lands at (100, 75); an image larger than the panel
			// gets negative offsets.
			g.drawImage(backgroundImage, (getWidth() - w) / 2, (getHeight() - h) / 2, this);
		} else {
			g.drawImage(backgroundImage, 0, 0, this);
		}
	}
}
