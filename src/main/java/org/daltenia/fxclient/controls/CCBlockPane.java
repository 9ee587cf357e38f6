package org.daltenia.fxclient.controls;

import javafx.animation.FadeTransition;
import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.util.Duration;

/**
 * Overlay that blocks all mouse input while the page waits for the server. It shows the wait
 * cursor and slowly fades in a light fog.
 */
public class CCBlockPane extends Pane {

	FadeTransition m_fadeIn = new FadeTransition(Duration.millis(500), this);

	public CCBlockPane() {
		setStyle("-fx-background-color: #00000018");
		setCursor(Cursor.WAIT);
		// no mouse event passes the pane
		addEventFilter(MouseEvent.ANY, new EventHandler<MouseEvent>() {
			public void handle(MouseEvent event) {
				event.consume();
			}
		});
		m_fadeIn.setFromValue(0);
		m_fadeIn.setToValue(1);
		// The fade begins as soon as the pane is created.
		reuse();
	}

	/**
	 * Starts the fading in again, before the pane is shown once more.
	 */
	public void reuse() {
		// Opacity is set to 0 before the transition restarts, so a pane that faded in earlier
		// shows no fog until the new fade runs.
		setOpacity(0);
		m_fadeIn.playFromStart();
	}

}
