/*
 * Maps control classes, and optionally control names within a class, to handlers that set up a
 * Container. handleControl looks up the control's runtime class name, prefers a handler for the
 * control's name and otherwise falls back to the class-wide one. Subclasses supply the label text
 * style and their own cleanup. dispose empties the map, sets it to null and then calls onDispose,
 * while register and handleControl both read that map.
 */
package rs.lib.ui2;

import java.util.HashMap;

import rs.lib.font.TextStyle;

public abstract class ControlDispatcher {
	protected TextStyle labelStyle;
	protected TextStyle layoutEvent;
	protected TextStyle resizeEvent;
	protected TextStyle pressEvent;
	protected TextStyle releaseEvent;
	protected TextStyle focusEvent;
	private HashMap<String, Registration> handlers;
	
	public ControlDispatcher() {
		handlers = new HashMap<String, Registration>();
	}
	
	public void handleControl(Container control) {
		// Lookup uses the exact runtime class name, so a subclass of a registered class gets no
		// handler unless it is registered itself.
		String typeName = control.getClass().getName();
		Registration r = this.handlers.get(typeName);
		ControlHandler h = null;
		if (r != null) {
			String subtypeName = control.name;
			if (subtypeName != null && r.subtypeHandlers != null) {
				h = r.subtypeHandlers.get(subtypeName);
			}
			// A name with no matching subtype handler falls back to the class-wide handler; if
			// that is also null, the control is left untouched.
			if (h == null) {
				h = r.handler;
			}
		}
		if (h != null) {
			h.handle(control);
		}
	}
	
	public void dispose() {
		this.handlers.clear();
		this.handlers = null;
		this.onDispose();
	}
	
	/**
	 * Override to do implementation dependent deallocations
	 */
	protected abstract void onDispose();

	/**
	 * The text style of plain labels that the controls take from their styler.
	 */
	public abstract TextStyle getTextFormat();
	
	public void register(ControlHandler handler, Class<?>cls) {
		this.register(handler, cls, null);
	}
	
	/**
	 * Registering again for the same class, or the same class and name, replaces the earlier
	 * handler. A null name sets the class-wide handler.
	 */
	public void register(ControlHandler handler, Class<?> cls, String subtypeName) {
		String typeName = cls.getName();
		Registration r = this.handlers.get(typeName);
		
		if (r == null) {
			r = new Registration();
			this.handlers.put(typeName, r);
		}
		
		if (subtypeName != null) {
			HashMap<String, ControlHandler> d = r.subtypeHandlers;
			if (d == null) {
				d = new HashMap<String, ControlHandler>();
				r.subtypeHandlers = d;
			}
			d.put(subtypeName, handler);
		} else {
			r.handler = handler;
		}
	}
	
	public TextStyle getLayoutEvent() {
		return this.layoutEvent;
	}

	public TextStyle getLabelStyle() {
		return this.labelStyle;
	}

	public TextStyle getFocusEvent() {
		return this.focusEvent;
	}

	public TextStyle getResizeEvent() {
		return this.resizeEvent;
	}

	public abstract static class ControlHandler {
		
		public abstract void handle(Container control);
	}
	
	/**
	 * Per-class entry: handler is the class-wide fallback, and subtypeHandlers maps control names
	 * to handlers and is created on the first named registration.
	 */
	private class Registration {
		public ControlHandler handler;
		public HashMap<String, ControlHandler> subtypeHandlers;
	}
	
}
