/*
 * Wraps one content control in a transparent pane and draws window and feedback layers over it.
 * These layers are edge strips that resize the window by mouse drag, a delayed blocking glass
 * pane, two drag-drop image pieces, a centred text label, per-control hint labels, a bottom-right
 * message label and one-shot image or fog animations. The show and hide methods only set fields or
 * add and remove children, then request layout. layoutChildren then sizes and places every layer
 * on the next pass. Maximize handling either toggles Stage.setMaximized or compares the stage
 * bounds with the screen, depending on the Java version.
 */
package org.daltenia.fxclient.controls;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.RotateTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.effect.PerspectiveTransform;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

import org.daltenia.client.asynch.ClientMessageGenerator;
import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.client.version.JavaVersion;
import org.daltenia.clientfx.util.valuemgmt.RectangleData;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.ICCConstants;

public class CCGlassedPane extends Pane {

	/* =======================================================
	/* Members
	/*
	 */
	CCGlassedPane m_this = this;
	
	/**
	 * Content control, stretched over the whole pane on each layout pass; may be null, and
	 * removeContent sets it back to null.
	 */
	CC_Control m_content;
	
	/**
	 * Created on the first delayed show, then kept after hiding and reused by later blocks.
	 */
	CCBlockPane m_glassPane;
	
	/**
	 * Thin strip along one window edge; the POS_* code passed in picks which window bounds a drag
	 * changes and which cursor is shown.
	 */
	class SizerPane extends Pane
	{
		int i_position;
		/**
		 * Works in screen coordinates, so moving the window during a drag does not disturb the
		 * deltas.
		 */
		class SizerPaneDragEventHandler implements EventHandler<MouseEvent>
		{
			double i_lastSizerScreenX;
			double i_lastSizerScreenY;
			@Override
			public void handle(MouseEvent event) {
				if (event.getEventType() == MouseEvent.MOUSE_PRESSED)
				{
					i_lastSizerScreenX = event.getScreenX();
					i_lastSizerScreenY = event.getScreenY();
				}
				if (event.getEventType() == MouseEvent.MOUSE_DRAGGED)
				{
					// While the stage is maximized, drags change nothing.
					if (checkIfStageIsMaximized())
						return;
					// Delta is last minus current, so moving down gives a negative Y delta: last Y
					// 500, now 510 gives -10; a bottom drag grows height by 10, a top drag shrinks
					// height by 10 and moves Y down 10, keeping the bottom edge fixed.
					double deltaPositionY = i_lastSizerScreenY - event.getScreenY();
					double deltaPositionX = i_lastSizerScreenX - event.getScreenX();
					Window window = m_this.getScene().getWindow();
					if (i_position == POS_TOP)
					{
						window.setHeight(window.getHeight()+deltaPositionY);
						window.setY(window.getY()-deltaPositionY);
					}
					else if (i_position == POS_BOTTOM)
					{
						window.setHeight(window.getHeight()-deltaPositionY);						
					}
					else if (i_position == POS_LEFT)
					{
						window.setWidth(window.getWidth()+deltaPositionX);
						window.setX(window.getX()-deltaPositionX);
					}
					else if (i_position == POS_RIGHT)
					{
						window.setWidth(window.getWidth()-deltaPositionX);
					}
					else if (i_position == POS_BOTTOMRIGHT)
					{
						window.setWidth(window.getWidth()-deltaPositionX);
						window.setHeight(window.getHeight()-deltaPositionY);						
					}
					// Storing the current point after each step makes every delta incremental;
					// without it each event would reapply the whole distance since the press.
					i_lastSizerScreenX = event.getScreenX();
					i_lastSizerScreenY = event.getScreenY();
				}
			}
			
		}
		/**
		 * The cursor is set in a later run, when the pane may already sit in a scene; without a
		 * scene the maximized check catches the failure and reports false.
		 */
		public SizerPane(int position)
		{
			addEventHandler(MouseEvent.ANY, new SizerPaneDragEventHandler());
			i_position = position;
			CCFxUtil.invokeLater(new Runnable() {
				@Override
				public void run() {
					resetCursor();
				}
			});
		}
		
		/**
		 * Top and bottom strips get a vertical cursor and left and right a horizontal one, both
		 * with a translucent white background; the corner gets a diagonal cursor with no style.
		 * When maximized only the cursor reverts to default, and any style already set stays.
		 */
		protected void resetCursor()
		{
			if (!checkIfStageIsMaximized())
			{
				if (i_position == POS_TOP || i_position == POS_BOTTOM)
				{
					setCursor(Cursor.V_RESIZE);
					setStyle("-fx-background-color:#FFFFFF80");
				}
				else if (i_position == POS_BOTTOMRIGHT )
				{
					setCursor(Cursor.SE_RESIZE);
				}
				else
				{
					setCursor(Cursor.H_RESIZE);
					setStyle("-fx-background-color:#FFFFFF80");
				}
			}
			else
			{
				setCursor(Cursor.DEFAULT);
			}
		}
	}
	
	SizerPane m_sizerTop;
	SizerPane m_sizerBottom;
	SizerPane m_sizerLeft;
	SizerPane m_sizerRight;
	SizerPane m_sizerBottomRight;

	/**
	 * Delay in milliseconds between block(true) and the glass pane appearing; a block that ends
	 * sooner never shows it.
	 */
	static long DURATION_TO_WAIT_FOR_SHOWGIN_GLASSPANE = 250;

	static final int POS_TOP = 0;
	static final int POS_BOTTOM = 1;
	static final int POS_LEFT = 2;
	static final int POS_RIGHT = 3;
	static final int POS_BOTTOMRIGHT = 4;
	/**
	 * Strip thickness in pixels; the bottom-right corner square is three times this on each side.
	 */
	static final int SIZER_SIZE = 3;
	
	  /**
	   * This flag represents if dragdrop is at the moment also with displaying lines to show the
	   * dragdrop position.
	   */
	  boolean m_dragDropWithLines = false;
	  
	  /**
	   * This lines show during dragdrop the position of the dragdrop image.
	   */
	  Line m_dragDropLineH;
	  Line m_dragDropLineV;
	  Line m_dragDropLineHS;
	  Line m_dragDropLineVS;
	  
	  /**
	   * Shows the drag image moved left by hshift and up by vshift, clipped to an image-sized
	   * rectangle at the container origin, so each container shows the image with a strip of the
	   * gap width cut off one side.
	   */
	  class DragDropImageContainer extends Pane 
	  {
		  ImageView i_ddImage = null;
		  double i_hshift = 0.0;
		  double i_vshift = 0.0;
		  public DragDropImageContainer ( double hshift, double vshift )
		  {
			  i_hshift = hshift;
			  i_vshift = vshift;
			  i_ddImage = new ImageView();
			  getChildren().add(i_ddImage);
			  setStyle("-fx-background-color: #FF0000");
		  }
		  @Override
		protected void layoutChildren() {
			// With no image the layout step does nothing and the previous clip stays in place.
			if (i_ddImage.getImage() != null)
			{
				double width = i_ddImage.getImage().getWidth();
				double height = i_ddImage.getImage().getHeight();
				double x = 0-i_hshift;
				double y = 0-i_vshift;
				Rectangle r = new Rectangle(0,0,width,height);
				setClip(r);
				i_ddImage.resizeRelocate(x, y, width+i_hshift, height+i_hshift);
			}
		  }
		  /**
		   * Setting the image requests layout so the shift and clip are recomputed for the new
		   * image size.
		   */
		  public void passImage(Image image)
		  {
			  i_ddImage.setImage(image);
			  requestLayout();
		  }
	  }
	  DragDropImageContainer m_dragDropImageContainer1;
	  
	  DragDropImageContainer m_dragDropImageContainer2;
	  
	  /**
	   * Shared across instances and incremented once per construction, giving each pane a distinct
	   * id suffix.
	   */
	  static int s_dragDropCounter = 0;
	  
	  
	  /**
	   * ID of this glassed pane
	   */
	  String m_dragDropId = "CCGlassedPane_" + s_dragDropCounter++;
	  
	  /**
	   * Offset between the mouse position and the parts of the dragdrop image
	   */
	  static int s_dragDropGap = 15;
	  
	  /**
	   * comment on glassed panel (name of screen)
	   */
	  String m_comment;
	  
	  /**
	   * Text label shown centered around a given position
	   */
	  Label m_textLabel;
	  /**
	   * Centre point of the text label in this pane's coordinates; layoutChildren centres the
	   * label's preferred size on it.
	   */
	  double m_textLabelX;
	  double m_textLabelY;

	  /**
	   * Visible only while it holds non-empty text; layoutChildren checks this on every pass.
	   */
	  Label m_messageLabel;

	  
	  /**
	   * Wrapping label tied to the control it describes; layoutChildren places it directly above
	   * or below that control.
	   */
	  class UserHintLabel extends Label
	  {
		  public UserHintLabel (CC_Control referenceComponent)
		  {
			  i_referenceComponent = referenceComponent;
			  setStyle("-fx-wrap-text:true");
		  }
		  CC_Control i_referenceComponent;
	  }
	  
	  /**
	   * User hints for components
	   */
	  Map<CC_Control,UserHintLabel> m_userhints = new HashMap<CC_Control,UserHintLabel>();
	  
	  /**
	   * Shared by all instances; -1 means not yet loaded. The first construction reads it from the
	   * style extension.
	   */
	  static int s_userhintWidth = -1;
	  
	  /* =======================================================
	/* Construction
	/*
	 */
	public CCGlassedPane( Window window, CC_Control contentPane, String comment) {
		// get userhintwidth from the stylesheets
		initializeUserhintWidth();
		// the panel itself is transparent -> all components, which are not placed within the content control remain visible
		setStyle("-fx-background-color: transparent");
		m_comment = comment;
		m_content = contentPane;
		// Content goes in before the other layers, so they are drawn over it.
		if (m_content != null)
			getChildren().add(contentPane);
		// Strips are added after the content, so along the edges they lie on top and receive the
		// mouse first.
		m_sizerTop = new SizerPane(POS_TOP);
		m_sizerBottom = new SizerPane(POS_BOTTOM);
		m_sizerLeft = new SizerPane(POS_LEFT);
		m_sizerRight = new SizerPane(POS_RIGHT);
		m_sizerBottomRight = new SizerPane(POS_BOTTOMRIGHT);
		getChildren().add(m_sizerTop);
		getChildren().add(m_sizerBottom);
		getChildren().add(m_sizerLeft);
		getChildren().add(m_sizerRight);
		getChildren().add(m_sizerBottomRight);
		
		m_dragDropLineH = new Line();
		m_dragDropLineV = new Line();
		m_dragDropLineHS = new Line();
		m_dragDropLineVS = new Line();
		m_dragDropLineH.getStyleClass().add("cc_dragdropline");
		m_dragDropLineV.getStyleClass().add("cc_dragdropline");
		m_dragDropLineHS.getStyleClass().add("cc_dragdropline");
		m_dragDropLineVS.getStyleClass().add("cc_dragdropline");

		// The first piece is shifted horizontally by the gap and the second vertically.
		m_dragDropImageContainer1 = new DragDropImageContainer(s_dragDropGap, 0);
		m_dragDropImageContainer2 = new DragDropImageContainer(0, s_dragDropGap);

		getChildren().add(m_dragDropLineH);
		getChildren().add(m_dragDropLineV);
		getChildren().add(m_dragDropLineHS);
		getChildren().add(m_dragDropLineVS);
		getChildren().add(m_dragDropImageContainer1);
		getChildren().add(m_dragDropImageContainer2);
		// All drag-drop lines and pieces start hidden until a drag shows them.
		hideDragDropImage();

		m_messageLabel = new Label();
		getChildren().add(m_messageLabel);
	}
	
	/**
	 * Read only during layout; setSizeable requests no layout, so a change shows on the next pass.
	 */
	boolean m_sizeable = true;
	
	public boolean getSizeable ()
	{
		return m_sizeable;
	}
	
	public void setSizeable (boolean sizeable)
	{
		m_sizeable = sizeable;
	}
	
	/**
	 * Toggles between maximized and restored; returns false when the toggle failed and was logged.
	 */
	public boolean maximizeStage ()
	{
		if (JavaVersion.isBeforeJava8())
			return maximizeStage7();
		return maximizeStage8();
	}
	
	/**
	 * The cast throws if the pane has no scene or its window is not a Stage; that is logged as an
	 * error and false is returned.
	 */
	public boolean maximizeStage8 ()
	{
		try {
			Stage stage = (Stage)getScene().getWindow();
			stage.setMaximized(!stage.isMaximized());
			return true;
		} catch (Throwable t) {
			CLog.L.log(CLog.LL_ERR,"",t);
			return false;
		}
	}
	
	/**
	 * Manual toggle: if the stage exactly matches the screen bounds from findScreen, it restores
	 * the saved bounds, or 1024 by 768 at the origin when none were saved; otherwise it saves the
	 * current bounds and fills the screen.
	 */
	public boolean maximizeStage7 ()
	{
		try {
			Stage stage = (Stage)getScene().getWindow();
			RectangleData ra = CCFxUtil.findScreen(this);
			RectangleData newStageSize = null;
			if (stage.getX() == ra.getX() 
					&& stage.getY() == ra.getY()
					&& stage.getWidth() == ra.getWidth()
					&& stage.getHeight() == ra.getHeight())
			{
				if (m_stageSizeBeforeMaximize != null)
					newStageSize = m_stageSizeBeforeMaximize;
				else
					newStageSize = new RectangleData (0,0,1024,768);
			}
			else
			{
				// Bounds are saved as truncated ints before the stage is changed, so the next
				// toggle can restore them.
				m_stageSizeBeforeMaximize =  new RectangleData ((int)stage.getX(),(int)stage.getY(),(int)stage.getWidth(),(int)stage.getHeight());
				newStageSize = ra;
			}
			stage.setX(newStageSize.getX());;
			stage.setY(newStageSize.getY());;
			stage.setWidth(newStageSize.getWidth());;
			stage.setHeight(newStageSize.getHeight());;
			// The maximized state just changed, so each strip's cursor and style must be
			// recomputed.
			m_sizerBottom.resetCursor();
			m_sizerTop.resetCursor();
			m_sizerLeft.resetCursor();
			m_sizerRight.resetCursor();
			m_sizerBottomRight.resetCursor();
			
			return true;
		} catch (Throwable t) {
			CLog.L.log(CLog.LL_ERR,"",t);
			return false;
		}
	}
	
	/**
	 * Null until the first manual maximize; afterwards it holds the last bounds before filling the
	 * screen.
	 */
	RectangleData m_stageSizeBeforeMaximize = null;
	
	/**
	 * The strips use this both to ignore drags and to choose their cursors.
	 */
	public boolean checkIfStageIsMaximized ()
	{
		if (JavaVersion.isBeforeJava8())
			return checkIfStageIsMaximized7();
		return checkIfStageIsMaximized8();
	}
	
	/**
	 * Any failure, such as no scene or a non-Stage window, is logged at info level and counts as
	 * not maximized.
	 */
	public boolean checkIfStageIsMaximized8 ()
	{
		try {
			Stage stage = (Stage)getScene().getWindow();
			return stage.isMaximized();
		} catch (Throwable t) {
			CLog.L.log(CLog.LL_INF,t.toString());
			return false;
		}
	}
	
	/**
	 * All four bounds must match the screen exactly; a difference in any one, even a fraction,
	 * means not maximized.
	 */
	public boolean checkIfStageIsMaximized7 ()
	{
		try {
			Stage stage = (Stage)getScene().getWindow();
			RectangleData ra = CCFxUtil.findScreen(this);
			RectangleData newStageSize = null;
			if (stage.getX() != ra.getX() 
					|| stage.getY() != ra.getY()
					|| stage.getWidth() != ra.getWidth()
					|| stage.getHeight() != ra.getHeight())
			{
				return false;
			}
			return true;
		} catch (Throwable t) {
			CLog.L.log(CLog.LL_INF,t.toString());
			return false;
		}
	}
	
	public String getComment ()
	{
		return m_comment;
	}
	
	@Override
	protected void layoutChildren ()
	{
		if (m_content != null)
			m_content.resizeRelocate(0, 0, getWidth(), getHeight());
		// The decoration check runs on the first layout pass only and is cached, so later style
		// changes are not picked up.
		if (m_inDecoratedWindow == null)
			m_inDecoratedWindow = checkIfInDecoratedWindow();
		// Strips are hidden when the pane is not sizeable or the window counts as decorated.
		if (!m_sizeable || m_inDecoratedWindow)
		{
			m_sizerTop.setVisible(false);
			m_sizerBottom.setVisible(false);
			m_sizerLeft.setVisible(false);
			m_sizerRight.setVisible(false);
			m_sizerBottomRight.setVisible(false);
		}
		else
		{
			m_sizerTop.setVisible(true);
			m_sizerBottom.setVisible(true);
			m_sizerLeft.setVisible(true);
			m_sizerRight.setVisible(true);
			m_sizerBottomRight.setVisible(true);
			// For an 800 by 600 pane: top strip 800x3 at y 0, bottom at y 597, left and right
			// 3x594 from y 3 with the right at x 797, and the corner 9x9 at (791,591), overlapping
			// the right and bottom strips.
			m_sizerTop.resizeRelocate(0, 0, getWidth(), SIZER_SIZE);
			m_sizerBottom.resizeRelocate(0, getHeight()-SIZER_SIZE, getWidth(), SIZER_SIZE);
			m_sizerLeft.resizeRelocate(0, SIZER_SIZE, SIZER_SIZE, getHeight() - (2*SIZER_SIZE));
			m_sizerRight.resizeRelocate(getWidth()-SIZER_SIZE, SIZER_SIZE, SIZER_SIZE, getHeight() - (2*SIZER_SIZE));
			m_sizerBottomRight.resizeRelocate(getWidth()-3*SIZER_SIZE, getHeight()-3*SIZER_SIZE, 3*SIZER_SIZE, 3*SIZER_SIZE);
		}

		// While still a child but not blocking, the glass pane is shrunk to zero so it covers
		// nothing.
		if (m_glassPane != null)
		{
			if (getChildren().contains(m_glassPane))
			{
				if (m_currentBlock)
					m_glassPane.resizeRelocate(0,0,getWidth(),getHeight());
				else
					m_glassPane.resizeRelocate(0,0,0,0);
			}
		}
		if (m_textLabel != null)
		{
			// Centring example: centre x 400 and preferred width 120 place the label's left edge
			// at 340.
			double w = m_textLabel.prefWidth(0);
			double h = m_textLabel.prefHeight(0);
			m_textLabel.resizeRelocate(m_textLabelX-w/2, m_textLabelY-h/2, w, h);
		}
		// Each hint uses the shared fixed width, and its height is the preferred height for that
		// width, so wrapped text grows downward.
		for (UserHintLabel uhl : m_userhints.values())
		{
			double w = s_userhintWidth;
			double h = uhl.prefHeight(w);
			Point2D p = CCFxUtil.getRelativeLayoutPosition(uhl.i_referenceComponent,this);
			// BOTTOM places the hint just under the control; any other direction puts the hint's
			// bottom edge on the control's top edge.
			if (uhl.i_referenceComponent.getUserHintDirection() == ICCConstants.USERHINTDIRECTION.BOTTOM)
				uhl.resizeRelocate(p.getX(), p.getY()+uhl.i_referenceComponent.getHeight(), w, h);
			else
				uhl.resizeRelocate(p.getX(), p.getY()-h, w, h);
		}
		if (m_messageLabel.getText() != null && m_messageLabel.getText().length() != 0)
		{
			m_messageLabel.setVisible(true);
	        double prefWidth = m_messageLabel.prefWidth(0);
	        double prefHeight = m_messageLabel.prefHeight(0);
	        // Insets are 25 pixels from the right and 5 from the bottom; an 800x600 pane and a
	        // 200x20 label give position (575,575).
	        m_messageLabel.resizeRelocate(getWidth()-prefWidth - 25,getHeight()-prefHeight - 5,prefWidth,prefHeight);
		}
		else
		{
			m_messageLabel.setVisible(false);
		}
	}

	public void block ()
	{
		block(true);
	}
	public void unblock ()
	{
		block(false);
	}
	
	boolean m_currentBlock = false;
	
	/**
	 * Only a real change acts, so repeated block or unblock calls do nothing.
	 */
	public void block (boolean value)
	{
		if (m_currentBlock == value)
			return;
		m_currentBlock = value;
		if (!value)
		{
			hideGlassPane();
		}
		else
		{
			showGlassPane();
		}
	}
	
	/**
	 * Schedules the show for 250 milliseconds ahead through ClientMessageGenerator; the block flag
	 * is checked again when it runs, so a quick unblock prevents it.
	 */
	public void showGlassPane ()
	{
		Date showAt = new Date(System.currentTimeMillis() + DURATION_TO_WAIT_FOR_SHOWGIN_GLASSPANE);
		ClientMessageGenerator.getInstance().invokeRunnableAt(new Runnable() {
			@Override
			public void run() {
				if (!m_currentBlock)
					return;
				if (m_glassPane == null)
				{
					m_glassPane = new CCBlockPane();
					getChildren().add(m_glassPane);
				}
				else
				{
					// A reused pane is reset with reuse() and added back only if an earlier hide
					// removed it.
					m_glassPane.reuse();
					if (!getChildren().contains(m_glassPane))
						getChildren().add(m_glassPane);
				}
				m_glassPane.resizeRelocate(0,0,getWidth(),getHeight());
			}
		}, showAt);
	}
	
	/**
	 * Removes the pane but keeps the instance and leaves the block flag unchanged, so a direct
	 * call does not end the blocked state.
	 */
	public void hideGlassPane ()
	{
		if (m_glassPane != null)
			getChildren().remove(m_glassPane);
	}
	
  /**
   * For a 100x60 image the first piece becomes 85x60 and the second 15x45; a null image shrinks
   * both to zero.
   */
  public void passDragDropImage(Image image)
  {
	  m_dragDropImageContainer1.passImage(image);
	  // The second piece gets its image directly, without the layout request that passImage makes.
	  m_dragDropImageContainer2.i_ddImage.setImage(image);
    
    if (image != null)
    {
      m_dragDropImageContainer1.resize(image.getWidth()-s_dragDropGap, image.getHeight());
      m_dragDropImageContainer2.resize(s_dragDropGap, image.getHeight()-s_dragDropGap);
    }
    else
    {
    	m_dragDropImageContainer1.resize(0, 0);
    	m_dragDropImageContainer2.resize(0, 0);
    }
  }

  /**
   * Scene coordinates are made local by subtracting the pane's scaled scene position: pane at
   * (10,20) and scene point (110,220) give (100,200), putting the pieces at (115,200) and
   * (100,215).
   */
  public void showDragDropImage(double sceneX, double sceneY)
  {
    Point2D ownPoint = CCFxUtil.getScaledScenePosition(this);
    sceneX = sceneX - ownPoint.getX();
    sceneY = sceneY - ownPoint.getY();
    
    // image shadow is only shown when dragdrop is done with lines
    if (m_dragDropWithLines)
    {
    // Without lines the pieces are only moved, so after hideDragDropImage they stay hidden.
    m_dragDropImageContainer1.setVisible(true);
    m_dragDropImageContainer2.setVisible(true);
    }
    
    // move image shadow accordingly
    m_dragDropImageContainer1.relocate(sceneX+s_dragDropGap, sceneY);
    m_dragDropImageContainer2.relocate(sceneX, sceneY+s_dragDropGap);
  }
  
  public void setDragDropWithLines(boolean value)
  {
	  m_dragDropWithLines = value;
  }
  

  public void hideDragDropImage()
  {
	    // hide lines
	    m_dragDropLineH.setVisible(false);
	    m_dragDropLineV.setVisible(false);
	    m_dragDropLineHS.setVisible(false);
	    m_dragDropLineVS.setVisible(false);
	    
	    // hide the image
	    m_dragDropImageContainer1.setVisible(false);
	    m_dragDropImageContainer2.setVisible(false);
  }

  /**
   * The label is created on first use; later calls only change its text and centre point.
   */
  public void showText (String text, double x, double y)
  {
	  if (m_textLabel == null)
	  {
		  m_textLabel = new Label ();
		  m_textLabel.getStyleClass().add("cc_glassedpane_textlabel");
		  getChildren().add(m_textLabel);
	  }
	  m_textLabel.setText(text);
	  m_textLabelX = x;
	  m_textLabelY = y;
	  
	  requestLayout();
  }

  /**
   * The label is removed and dropped, so the next showText creates a new one above all current
   * children.
   */
  public void hideText ()
  {
	if (m_textLabel != null)
	{
		getChildren().remove(m_textLabel);
		m_textLabel = null;
	}
  }

  /**
   * Keeps at most one hint per control. An existing hint just gets new text without animation. A
   * new one gets a style class from its direction plus an optional suffix; suffix "error" on a
   * bottom hint gives "cc_glassedpane_userhint_error". The suffix is used only when the hint is
   * created.
   */
  public void showUserhint(String text, CC_Control referenceComponent, String styleClassSuffix)
  {
	  UserHintLabel uhl = m_userhints.get(referenceComponent);
	  boolean withAnimation = false;
	  if (uhl == null)
	  {
		  uhl = new UserHintLabel(referenceComponent);
		  String styleClass = null;
		  if (referenceComponent.getUserHintDirection() == ICCConstants.USERHINTDIRECTION.BOTTOM)
		  {
			  styleClass = "cc_glassedpane_userhint";
		  }
		  else
		  {
			  styleClass = "cc_glassedpane_userhint_top";
		  }
		  if (styleClassSuffix != null)
			  styleClass = styleClass + "_" + styleClassSuffix;
		  uhl.getStyleClass().add(styleClass);
		  getChildren().add(uhl);
		  m_userhints.put(referenceComponent, uhl);
		  withAnimation = true;
	  }
	  uhl.setText(text);
	  
	  requestLayout();
	  
	  if (withAnimation)
	  {
		  animateUserHint(uhl,true,null);
	  }
  }
  
  /**
   * Shows by scaling height from 0 to 1 over 400 ms and hides from 1 to 0 over 150 ms. With
   * animation off, finishedRunnable runs at once, so a hidden hint is still removed.
   */
  private void animateUserHint (UserHintLabel uhl, boolean show, final Runnable finishedRunnable)
  {
	if (!LocalClientConfiguration.getAnimate())
	{
		if (finishedRunnable != null)
			finishedRunnable.run();
		return;
	}
	
    double from = 0.0; 
    double to = 1.0;
    int duration = 400;
    if (!show)
    {
       from = 1.0; 
       to = 0.0;
       duration = 150;
    }

    ScaleTransition anim = new ScaleTransition(Duration.millis(duration), uhl);
    anim.setAutoReverse(false);
    anim.setFromY(from);
    anim.setToY(to);
    anim.setCycleCount(1);
    anim.setOnFinished(new EventHandler<ActionEvent>()
        {
          @Override
          public void handle(ActionEvent event)
          {
            if (finishedRunnable != null)
              finishedRunnable.run();
          }
        });
    anim.play();
  }
  
  /**
   * The map entry is removed at once, so layout stops placing the label and a new showUserhint
   * creates a fresh hint even while the old one is still shrinking.
   */
  public void hideUserhint (CC_Control referenceComponent, boolean immediately)
  {
	  UserHintLabel uhl = m_userhints.get(referenceComponent);
	  if (uhl != null)
	  {
		  m_userhints.remove(referenceComponent);
	  
		  if (!immediately)
		  {
			  animateUserHint(uhl,false,new Runnable()
			  {

				@Override
				public void run() 
				{
					getChildren().remove(uhl);
					requestLayout();
				}
				  
			  });
		  }
		  else
		  {
			  getChildren().remove(uhl);
			  requestLayout();
		  }
	  }
  }
  
  public void removeContent ()
  {
	  if (m_content == null)
		  return;
	  getChildren().remove(m_content);
	  m_content = null;
  }
  
  /**
   * Inserting at index 0 keeps the content below every overlay layer.
   */
  public void setContent (CC_Control content)
  {
	  if (m_content != null)
	  {
		  getChildren().remove(m_content);
	  }
	  m_content = content;
	  getChildren().add(0, m_content);
  }
  
  /**
   * Null or empty text hides the label on the next layout pass.
   */
  public void showBottomMessage (String message)
  {
	  m_messageLabel.setText(message);
	  
	  requestLayout();
  }

  /**
   * With an image, an ImageView is added at the given spot and the named animation starts on a
   * later run; any unknown name fades it out. Without an image, a translucent fog pane covers the
   * given rectangle and then fades.
   */
  public void animate(final String animationType, final Image image, final double x, final double y, final double width, final double height, final long duration)
  {
    CLog.L.log(CLog.LL_INF, "Starting animation of type (Phase 1): " + animationType);

    if (image != null)
    {
      final ImageView imageView = new ImageView(image);
      imageView.resizeRelocate(x, y, width, height);
      getChildren().add(imageView);
      
      CCFxUtil.invokeLater(new Runnable()
      {
        @Override
        public void run()
        {
          CLog.L.log(CLog.LL_INF, "Starting animation of type (Phase 2): " + animationType);

          if ("shrinktocenter".equals(animationType))
          {
            animateShrinkToCenter(imageView, x, y, width, height, duration);
          }
          else if ("hidetoleft".equals(animationType))
          {
            animateHideToLeft(imageView, duration);
          }
          else if ("hidetoright".equals(animationType))
          {
            animateHideToRight(imageView, duration);
          }
          else if ("hidetotop".equals(animationType))
          {
            animateHideToTop(imageView, duration);
          }
          else if ("hidetobottom".equals(animationType))
          {
            animateHideToBottom(imageView, duration);
          }
          else
            animateFade(imageView, duration);
        }
      });
    }
    else
    {
      // if no image is there, a fog is used
      final Pane pane = new Pane();
      pane.setMinHeight(height);
      pane.setMinWidth(width);
      pane.setPrefHeight(height);
      pane.setPrefWidth(width);
      pane.resizeRelocate(x, y, width, height);
      getChildren().add(pane);
      pane.setStyle("-fx-background-color: #00000018");
      
      if ("foglight".equals(animationType))
        pane.setStyle("-fx-background-color: #FFFFFF70");
      else if (animationType != null && animationType.startsWith("fog("))
      {
        try
        {
          // The first parameter is a colour for Color.web and the second an opacity percent, 20 by
          // default; 40 gives alpha 0.4, and a red part of 0.5 gives 128.
          String[] params = ValueManager.decodeMethodParams(animationType);
          String color = params[0];
          int transparency = ValueManager.decodeInt(params[1], 20);
          
          Color c = Color.web(color);
          int red = (int) Math.round(c.getRed() * 256);
          int green = (int) Math.round(c.getGreen() * 256);
          int blue = (int) Math.round(c.getBlue() * 256);
          float t = (float) transparency / 100f;
          
          String cs = "rgb(" + red + "," + green + "," + blue + "," + t + ")";
          pane.setStyle("-fx-background-color: " + cs);
        }
        catch (Throwable t)
        {
          // If parsing fails the trace is printed and the default dark fog style stays.
          t.printStackTrace();
        }
      }
      
      CCFxUtil.invokeLater(new Runnable()
      {
        @Override
        public void run()
        {
          // The fog always fades over 400 milliseconds; the duration argument is not used for it.
          animateFogDark(pane);
        }
      });
    }
  }
  
  /**
   * All four corners move to x = width/2; the left corners close to a quarter and three quarters
   * of the height and the right corners to half. For 200x100 this ends at (100,25), (100,75) and
   * (100,50), a line at the centre.
   */
  private void animateShrinkToCenter(final ImageView imageView, final double x, final double y, final double width, final double height, final long duration)
  {
    PerspectiveTransform pt = new PerspectiveTransform();
    pt.setUlx(0.0);
    pt.setUly(0.0);
    pt.setUrx(width);
    pt.setUry(0.0);
    pt.setLrx(width);
    pt.setLry(height);
    pt.setLlx(0);
    pt.setLly(height);
    imageView.setEffect(pt);

    double d = (double)duration / 1000.0;
    Animation anim = new Timeline(
            new KeyFrame(Duration.seconds(d), new KeyValue(pt.ulxProperty(), width / 2)),
            new KeyFrame(Duration.seconds(d), new KeyValue(pt.ulyProperty(), height / 4)),
            new KeyFrame(Duration.seconds(d), new KeyValue(pt.urxProperty(), width / 2)),
            new KeyFrame(Duration.seconds(d), new KeyValue(pt.uryProperty(), height / 2)),
            new KeyFrame(Duration.seconds(d), new KeyValue(pt.llxProperty(), width / 2)),
            new KeyFrame(Duration.seconds(d), new KeyValue(pt.llyProperty(), height - height / 4)),
            new KeyFrame(Duration.seconds(d), new KeyValue(pt.lrxProperty(), width / 2)),
            new KeyFrame(Duration.seconds(d), new KeyValue(pt.lryProperty(), height / 2))
            );
    anim.setCycleCount(1);
    executeAnimation(anim, imageView);
  }
  
  /**
   * Turns half a turn while the scale drops by 1 from its starting 1 to 0.
   */
  private void animateRotateAndShrinkToCenter(final ImageView imageView, final long duration)
  {
    RotateTransition rotate = new RotateTransition(Duration.millis(duration), imageView);
    rotate.setByAngle(180);
    ScaleTransition scale = new ScaleTransition(Duration.millis(duration), imageView);
    scale.setByY(-1);
    scale.setByX(-1);
    Animation anim = new ParallelTransition(rotate, scale);

    executeAnimation(anim, imageView);
  }
  
  private void animateFade(final ImageView imageView, final long duration)
  {
    FadeTransition anim = new FadeTransition(Duration.millis(duration), imageView);
    anim.setFromValue(1.0);
    anim.setToValue(0.0);

    executeAnimation(anim, imageView);
  }
  
  private void animateFogDark(final Pane pane)
  {
    FadeTransition anim = new FadeTransition(Duration.millis(400), pane);
    anim.setFromValue(1.0);
    anim.setToValue(0.0);

    executeAnimation(anim, pane);
  }
  
  private void animateHideToTop(final ImageView imageView, final long duration)
  {
    ScaleTransition scale = new ScaleTransition(Duration.millis(duration), imageView);
    scale.setFromY(1);
    scale.setToY(0);
    TranslateTransition translate = new TranslateTransition(Duration.millis(duration), imageView);
    translate.setFromY(0);
    // Moving up by half the height while the vertical scale shrinks about the centre ends at the
    // top edge; height 80 moves up 40.
    translate.setToY(-1.0 * imageView.getLayoutBounds().getHeight() / 2.0);
    Animation anim = new ParallelTransition(scale, translate);

    executeAnimation(anim, imageView);
  }
  
  private void animateHideToBottom(final ImageView imageView, final long duration)
  {
    ScaleTransition scale = new ScaleTransition(Duration.millis(duration), imageView);
    scale.setFromY(1);
    scale.setToY(0);
    TranslateTransition translate = new TranslateTransition(Duration.millis(duration), imageView);
    translate.setFromY(0);
    translate.setToY(imageView.getLayoutBounds().getHeight() / 2.0);
    Animation anim = new ParallelTransition(scale, translate);

    executeAnimation(anim, imageView);
  }
  
  private void animateHideToLeft(final ImageView imageView, final long duration)
  {
    ScaleTransition scale = new ScaleTransition(Duration.millis(duration), imageView);
    scale.setFromX(1);
    scale.setToX(0);
    TranslateTransition translate = new TranslateTransition(Duration.millis(duration), imageView);
    translate.setFromX(0);
    translate.setToX(-1.0 * imageView.getLayoutBounds().getWidth() / 2.0);
    Animation anim = new ParallelTransition(scale, translate);

    executeAnimation(anim, imageView);
  }
  
  private void animateHideToRight(final ImageView imageView, final long duration)
  {

    ScaleTransition scale = new ScaleTransition(Duration.millis(duration), imageView);
    scale.setFromX(1);
    scale.setToX(0);
    TranslateTransition translate = new TranslateTransition(Duration.millis(duration), imageView);
    translate.setFromX(0);
    translate.setToX(imageView.getLayoutBounds().getWidth() / 2.0);
    Animation anim = new ParallelTransition(scale, translate);

    executeAnimation(anim, imageView);
  }
  
  /**
   * Removes the animated node from the pane when its animation ends, so each animate call leaves
   * no child behind.
   */
  private void executeAnimation(Animation anim, Node imageView)
  {
    anim.setOnFinished(new EventHandler<ActionEvent>()
    {
      @Override
      public void handle(ActionEvent event)
      {
        getChildren().remove(imageView);
      }
    });
    anim.play();
  }
  
  /**
   * Null until the first layout pass computes it.
   */
  Boolean m_inDecoratedWindow = null;
  
  /**
   * Only an UNDECORATED Stage or CCPopup counts as undecorated; any other window, including none
   * found, counts as decorated.
   */
  private boolean checkIfInDecoratedWindow ()
  {
	  Window  w = CCFxUtil.findWindowOfComponent(this);
	  if (w instanceof Stage)
	  {
		  if (((Stage)w).getStyle() == StageStyle.UNDECORATED)
			  return false;
	  }
	  if (w instanceof CCPopup)
	  {
		  if (((CCPopup)w).getStyle() == StageStyle.UNDECORATED)
			  return false;
	  }
	  return true;
  }
  
  private void initializeUserhintWidth ()
  {
	  // already initialized?
	  if (s_userhintWidth > 0)
		  return;
	  
	  // Falls back to 200 both when the style value is missing and when it cannot be decoded; a
	  // decoded value of zero or less makes the next construction read it again.
	  String s = CCStyleExtensionManager.getOneInstance().getStyleValue("userhintWidth", "200");
	  s_userhintWidth = ValueManager.decodeInt(s, 200);
  }
}
