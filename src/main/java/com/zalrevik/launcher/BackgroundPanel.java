/*
 * A Swing panel that loads one image from the classpath when it is built and paints it stretched
 * to the panel's current size, beneath any child components.
 */
package com.zalrevik.launcher;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class BackgroundPanel extends JPanel {

    private final Image background;

    public BackgroundPanel(String resource) {
        background = new ImageIcon(getClass().getResource(resource)).getImage();
    }

    // ✅ Stretch the background over the whole panel, under its children
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        g.drawImage(background, 0, 0, getWidth(), getHeight(), this);
    }
}
