/*
 * Lays out a container that holds one main component and one overlay. The first component added
 * fills the whole parent, and a later one is stacked above it at its preferred size, in a corner
 * or the center chosen by mNotificationArea. addLayoutComponent decides which role each component
 * takes and fixes the stacking order, and layoutContainer then positions both on every layout
 * pass. Preferred and minimum sizes both come from the main component's current size.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;

public class ComponentOverlayLayout implements LayoutManager2
{	
	private Container mParent = null;
	private Component mComponent = null;
	private Component mOverlay = null;
	
	/**
	 * Where the overlay sits; BOTTOM_RIGHT is used unless the two-argument constructor sets
	 * another area.
	 */
	private enum NotificationArea
	{
		TOP_LEFT,
		TOP_RIGHT,
		BOTTOM_LEFT,
		BOTTOM_RIGHT,
		CENTER
	}
		
	private NotificationArea mNotificationArea = NotificationArea.BOTTOM_RIGHT;
	
	public ComponentOverlayLayout(Container parent)
	{
		if(parent != null)
			mParent = parent;
		else
			throw new NullPointerException("Parent is null");
	}
	
	public ComponentOverlayLayout(Container parent, NotificationArea option)
	{
		if(parent != null)
		{
			mParent = parent;
			mNotificationArea = option;
		}
		else
			throw new NullPointerException("Parent is null");
	}
	
	public void addLayoutComponent(String name, Component comp)
	{
		
	}
	
	/**
	 * Each component after the first replaces the previous overlay. The component at z-order 0 is
	 * painted last, so the overlay draws over the main component at index 1.
	 */
	public void addLayoutComponent(Component comp, Object constraints)
	{
		if(comp != null)
		{
			if(mComponent == null)
				mComponent = comp;
			else
			{
				mOverlay = comp;
				mParent.setComponentZOrder(mOverlay, 0);
				mParent.setComponentZOrder(mComponent, 1);
			}
		}
		else
			throw new NullPointerException("Component is null");
	}
	
	public void removeLayoutComponent(Component comp)
	{
		
	}
	
	/**
	 * Reports the main component's current size, so the container prefers to stay as large as that
	 * component already is.
	 */
	public Dimension preferredLayoutSize(Container parent)
	{
		return minimumLayoutSize(parent);
	}
	
	public void layoutContainer(Container parent)
	{
		Dimension parentSize = parent.getSize();
		
		if(mComponent != null)
			mComponent.setBounds(0, 0, parentSize.width, parentSize.height);
		
		if(mOverlay != null)
		{
			Dimension overlaySize = mOverlay.getPreferredSize();
			
			// Example: a parent of 800x600 and an overlay preferring 200x50 give (600, 550) for
			// BOTTOM_RIGHT and (300, 275) for CENTER; an overlay wider than the parent gets a
			// negative x.
			if(mNotificationArea == NotificationArea.TOP_LEFT)
				mOverlay.setBounds(0, 0, overlaySize.width, overlaySize.height);
			else if (mNotificationArea == NotificationArea.TOP_RIGHT)
				mOverlay.setBounds(parentSize.width - overlaySize.width, 0, overlaySize.width, overlaySize.height);
			else if(mNotificationArea == NotificationArea.BOTTOM_RIGHT)
				mOverlay.setBounds(parentSize.width - overlaySize.width, parentSize.height - overlaySize.height, overlaySize.width, overlaySize.height);
			else if (mNotificationArea == NotificationArea.BOTTOM_LEFT)
				mOverlay.setBounds(0, parentSize.height - overlaySize.height, overlaySize.width, overlaySize.height);
			else
				mOverlay.setBounds((parentSize.width - overlaySize.width)/2, (parentSize.height - overlaySize.height)/2, overlaySize.width, overlaySize.height);
		}
		
	}
	
	public Dimension minimumLayoutSize(Container parent)
	{
		return mComponent.getSize();
	}
	
	public Dimension maximumLayoutSize(Container parent)
	{
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}
	
	public float getLayoutAlignmentX(Container parent)
	{
		return 0.5f;
	}
	
	public float getLayoutAlignmentY(Container parent)
	{
		return 0.5f;
	}
	
	public String toString()
	{
		return getClass().getName() + "[Notification Area]" + mNotificationArea;
	}
	
	public void invalidateLayout(Container parent)
	{
		
	}
}
