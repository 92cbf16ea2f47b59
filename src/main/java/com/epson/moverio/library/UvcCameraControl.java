package com.epson.moverio.library;

import com.epson.moverio.hardware.usb.UvcCamera;
import com.epson.moverio.library.usb.UsbException;
import com.epson.moverio.library.usb.UsbJNI;
import com.epson.moverio.library.usb.UvcVideoStream;
import com.epson.moverio.library.usb.UvcVideoStream.ControlDescriptor;
import com.epson.moverio.library.usb.UvcVideoStream.ControlId;
import com.epson.moverio.library.usb.UvcVideoStream.FrameBuffer;
import com.epson.moverio.library.usb.UvcVideoStream.RawControl;
import com.epson.moverio.library.usb.UvcVideoStream.StreamListener;
import com.epson.moverio.library.usb.UvcVideoStream.UnitDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@code UvcCameraControl} object gives access to the controls exposed by a connected camera device,
 * such as brightness, contrast, white balance, focus, gain and exposure.
 * 
 * <p>The controls are looked up among the processing unit, the input terminal and the extension unit
 * of the device. Reading or writing a control that the device does not expose has no effect.
 * 
 * <pre class="prettyprint">
 * if (control.hasAutoFocus()) {
 * 	control.setFocusAuto(1);
 * }
 * </pre>
 */
public class UvcCameraControl {
	/**
	 * A control exposed by the camera device.
	 */
	public interface Control { }
	
	/**
	 * The controls exposed by the input terminal of the camera device.
	 */
	public enum CameraControl implements Control {
		/** Scanning mode. */
		SCANNING_MODE(1, UvcVideoStream.CameraControl.SCANNING_MODE),
		
		/** Auto-exposure mode. */
		AUTO_EXPOSURE_MODE(2, UvcVideoStream.CameraControl.AUTO_EXPOSURE_MODE),
		
		/** Auto-exposure priority. */
		AUTO_EXPOSURE_PRIORITY(3, UvcVideoStream.CameraControl.AUTO_EXPOSURE_PRIORITY),
		
		/** Absolute exposure time. */
		EXPOSURE_TIME_ABSOLUTE(4, UvcVideoStream.CameraControl.EXPOSURE_TIME_ABSOLUTE),
		
		/** Relative exposure time. */
		EXPOSURE_TIME_RELATIVE(5, UvcVideoStream.CameraControl.EXPOSURE_TIME_RELATIVE),
		
		/** Absolute focus. */
		FOCUS_ABSOLUTE(6, UvcVideoStream.CameraControl.FOCUS_ABSOLUTE),
		
		/** Relative focus. */
		FOCUS_RELATIVE(7, UvcVideoStream.CameraControl.FOCUS_RELATIVE),
		
		/** Auto-focus mode. */
		FOCUS_AUTO(8, UvcVideoStream.CameraControl.FOCUS_AUTO),
		
		/** Absolute iris. */
		IRIS_ABSOLUTE(9, UvcVideoStream.CameraControl.IRIS_ABSOLUTE),
		
		/** Relative iris. */
		IRIS_RELATIVE(10, UvcVideoStream.CameraControl.IRIS_RELATIVE),
		
		/** Absolute zoom. */
		ZOOM_ABSOLUTE(11, UvcVideoStream.CameraControl.ZOOM_ABSOLUTE),
		
		/** Relative zoom. */
		ZOOM_RELATIVE(12, UvcVideoStream.CameraControl.ZOOM_RELATIVE),
		
		/** Absolute pan/tilt. */
		PAN_TILT_ABSOLUTE(13, UvcVideoStream.CameraControl.PAN_TILT_ABSOLUTE),
		
		/** Relative pan/tilt. */
		PAN_TILT_RELATIVE(14, UvcVideoStream.CameraControl.PAN_TILT_RELATIVE),
		
		/** Absolute roll. */
		ROLL_ABSOLUTE(15, UvcVideoStream.CameraControl.ROLL_ABSOLUTE),
		
		/** Relative roll. */
		ROLL_RELATIVE(16, UvcVideoStream.CameraControl.ROLL_RELATIVE),
		
		/** Privacy. */
		PRIVACY(17, UvcVideoStream.CameraControl.PRIVACY);
		
		/** The USB control code. */
		public final UvcVideoStream.ControlId usbControl;
		/**
		 * Builds a new instance with the specified value.
		 * 
		 * @param code
		 * 		the number of the control.
		 * @param usbControl
		 * 		the USB control code.
		 */
		private CameraControl(int code, UvcVideoStream.CameraControl usbControl) {
			// Only the USB id is stored. Lookups in ControlEntry match on this field.
			this.usbControl = usbControl;
		}
	}
	
	/**
	 * The controls exposed by the processing unit of the camera device.
	 */
	public enum ProcessingControl implements Control {
		/** Backlight compensation. */
		BACKLIGHT_COMPENSATION(1, UvcVideoStream.ProcessingControl.BACKLIGHT_COMPENSATION),
		
		/** Brightness. */
		BRIGHTNESS(2, UvcVideoStream.ProcessingControl.BRIGHTNESS),
		
		/** Contrast. */
		CONTRAST(3, UvcVideoStream.ProcessingControl.CONTRAST),
		
		/** The gain. */
		GAIN(4, UvcVideoStream.ProcessingControl.GAIN),
		
		/** Power line frequency. */
		POWER_LINE_FREQUENCY(5, UvcVideoStream.ProcessingControl.POWER_LINE_FREQUENCY),
		
		/** Hue. */
		HUE(6, UvcVideoStream.ProcessingControl.HUE),
		
		/** Saturation. */
		SATURATION(7, UvcVideoStream.ProcessingControl.SATURATION),
		
		/** Sharpness. */
		SHARPNESS(8, UvcVideoStream.ProcessingControl.SHARPNESS),
		
		/** Gamma. */
		GAMMA(9, UvcVideoStream.ProcessingControl.GAMMA),
		
		/** White balance temperature. */
		WHITE_BALANCE_TEMPERATURE(10, UvcVideoStream.ProcessingControl.WHITE_BALANCE_TEMPERATURE),
		
		/** White balance temperature auto-mode. */
		WHITE_BALANCE_TEMPERATURE_AUTO(11, UvcVideoStream.ProcessingControl.WHITE_BALANCE_TEMPERATURE_AUTO),
		
		/** White balance component. */
		WHITE_BALANCE_COMPONENT(12, UvcVideoStream.ProcessingControl.WHITE_BALANCE_COMPONENT),
		
		/** White balance component auto-mode. */
		WHITE_BALANCE_COMPONENT_AUTO(13, UvcVideoStream.ProcessingControl.WHITE_BALANCE_COMPONENT_AUTO),
		
		/** Digital multiplier. */
		DIGITAL_MULTIPLIER(14, UvcVideoStream.ProcessingControl.DIGITAL_MULTIPLIER),
		
		/** Digital multiplier limit. */
		DIGITAL_MULTIPLIER_LIMIT(15, UvcVideoStream.ProcessingControl.DIGITAL_MULTIPLIER_LIMIT),
		
		/** Hue auto-mode. */
		HUE_AUTO(16, UvcVideoStream.ProcessingControl.HUE_AUTO);
		/** The USB control code. */
		public final UvcVideoStream.ControlId usbControl;
		/**
		 * Builds a new instance with the specified value.
		 * 
		 * @param code
		 * 		the number of the control.
		 * @param usbControl
		 * 		the USB control code.
		 */
		private ProcessingControl(int code, UvcVideoStream.ProcessingControl usbControl) {
			// Only the USB id is stored. Lookups in ControlEntry match on this field.
			this.usbControl = usbControl;
		}
	}
	
	/**
	 * The only allowed extension control is a generic selector code.
	 */
	public static final class ExtensionSelector implements Control {
		/** The control code of the extension control. */
		public int selector;
		/**
		 * Builds a new instance with the specified selector code.
		 * 
		 * @param selector
		 * 		the control code.
		 */
		private ExtensionSelector(int selector) {
			// Any int is accepted. Whether it is exposed is decided only by comparing against the
			// extension unit's entries.
			this.selector = selector;
		}
		/**
		 * Builds a new string with a string representation of this selector code.
		 */
		@Override
		public String toString() {
			// Prints the bare selector number, e.g. 3 prints "3".
			return Integer.toString(selector);
		}
	}
	
	/**
	 * Interface unit class
	 */
	public enum UnitType {
		/** The input terminal descriptor. */
		InputTerminal(2),
		/** The processing unit descriptor. */
		ProcessingUnit(5),
		/** The extension unit descriptor. */
		ExtensionUnit(6);
		/**
		 * Converts an USB unit type into its corresponding library unit type.
		 * 
		 * @param type
		 * 		the USB unit type.
		 * 
		 * @return the library unit type.
		 */
		public static UnitType fromUsb(UvcVideoStream.UnitType type) {
			// Anything other than an input terminal or a processing unit maps to ExtensionUnit, so
			// every unit of another kind is treated as an extension unit, and its controls are
			// read as raw selectors by ControlEntry.
			return type == UvcVideoStream.UnitType.InputTerminal ? InputTerminal :
				   type == UvcVideoStream.UnitType.ProcessingUnit ? ProcessingUnit :
																 ExtensionUnit;
		}
		/**
		 * Builds a new instance.
		 * 
		 * @param descriptorSubtype
		 * 		the descriptor subtype of the unit.
		 */
		private UnitType(int descriptorSubtype) {
		}
	}
	
	/**
	 * The object notified of the errors reported by the camera device.
	 */
	public interface CameraListener {
		void onFrame(UsbHandle handle) throws LibraryException;

		void onError(Throwable error);
	}
	
	/**
	 * Forwards the stream errors to the listener, converting USB errors into library errors.
	 */
	public class ErrorCallback implements StreamListener {
		/**
		 * Starts with a handle that holds no frame buffer.
		 */
		public UsbHandle handle = new UsbHandle(null);
		
		public ErrorCallback() {
		}

		public CameraListener getFrameListener() {
			return listener;
		}
		
		@Override
		public void onError(Throwable error) {
			// USB errors are wrapped in a LibraryException whose code is converted from the USB
			// error code. Any other Throwable is forwarded unchanged.
			if (error instanceof UsbException) {
				final UsbException exception = (UsbException)error;
				final LibraryException libraryException = new LibraryException(ErrorCode.fromUsbError(exception.errorCode));
				listener.onError(libraryException);
			} else {
				listener.onError(error);
			}
		}
	}
	
	/**
	 * Holds a frame buffer of the stream.
	 */
	public final class UsbHandle {
		public FrameBuffer frameBuffer;
		private UsbHandle(FrameBuffer frameBuffer) {
			this.frameBuffer = frameBuffer;
		}
	}
	
	/**
	 * The {@code ControlEntry} class describes a control entry exposed by the camera device.
	 */
	public final class ControlEntry {
		
		/** The descriptor of the exposed control. */
		public ControlDescriptor descriptor;
		
		/** The client-represented control. */
		public Control control;
		
		/**
		 * Builds a new instance.
		 * 
		 * @param interfaceNode
		 * 		the interface node exposing this control.
		 * @param controlDescriptor
		 * 		the descriptor of the control.
		 */
		private ControlEntry(InterfaceNode interfaceNode, ControlDescriptor controlDescriptor) {
			super();
			this.descriptor = controlDescriptor;
			// Reads interfaceNode.descriptor. The InterfaceNode constructor assigns that field
			// before building its entries, and this depends on that order.
			final UnitType type = UnitType.fromUsb(interfaceNode.descriptor.getType());
			// The unit type decides how the raw id is read. For the input terminal and processing
			// unit it is looked up among the library enums; for an extension unit it becomes a
			// selector number.
			switch (type) {
				case InputTerminal:
				{
					// Matching compares ControlId references from the descriptor with the ids
					// stored in the enum constants.
					final ControlId controlId = controlDescriptor.control;
					Control control = null;
					for (CameraControl cameraControl : CameraControl.values()) {
						if (cameraControl.usbControl == controlId) {
							control = cameraControl;
							break;
						}
					}
					// Stays null when no enum constant carries this id. The entry is still kept in
					// the node's list, but findControl can never return it.
					this.control = control;
					break;
				}
				case ProcessingUnit:
				{
					final ControlId controlId = controlDescriptor.control;
					Control control = null;
					for (ProcessingControl processingControl : ProcessingControl.values()) {
						if (processingControl.usbControl == controlId) {
							control = processingControl;
							break;
						}
					}
					this.control = control;
					break;
				}
				case ExtensionUnit:
				{
					// Relies on extension unit descriptors carrying RawControl ids. Any other
					// ControlId type makes this cast throw ClassCastException during construction.
					final RawControl rawControl = (RawControl)controlDescriptor.control;
					this.control = new ExtensionSelector(rawControl.value);
					break;
				}
				// fromUsb always returns one of the three handled constants, so this branch runs
				// only if a new UnitType constant is added without a case here.
				default:
					throw new IllegalArgumentException();
			}
		}
	}
	
	/**
	 * The {@code InterfaceNode} class describes an interface node exposed by the camera device.
	 */
	public final class InterfaceNode  {
		
		/** The descriptor of the interface node. */
		public UnitDescriptor descriptor;
		
		/** The controls exposed by the interface node. */
		public ArrayList<ControlEntry> controls;
		
		/**
		 * Builds a new instance.
		 * 
		 * @param unitDescriptor
		 * 		descriptor of the interface node to represent.
		 */
		private InterfaceNode(UnitDescriptor unitDescriptor) {
			super();
			// Must be set before the loop below, because each ControlEntry reads the descriptor of
			// the node passed to it.
			this.descriptor = unitDescriptor;
			final List<ControlDescriptor> supporteds = unitDescriptor.controls;
			this.controls = new ArrayList<ControlEntry>();
			// One entry per descriptor, in descriptor order. When two descriptors carry the same
			// control, findControl returns the first.
			for (ControlDescriptor controlDescriptor : supporteds) {
				this.controls.add(new ControlEntry(this, controlDescriptor));
			}
		}

		/**
		 * Finds the specified control among all controls exposed from this node.
		 * 
		 * @param control
		 * 		the control to find.
		 * 
		 * @return the descriptor of the found control.
		 */
		public ControlEntry findControl(Control control) {
			// Entries whose id matched no enum constant hold a null control. Returning early keeps
			// a null argument from matching those entries.
			if (control == null) return null;
			for (ControlEntry entry : controls) {
				// Match is by reference. Enum constants are singletons, so this works for them. An
				// ExtensionSelector matches only the exact instance stored in this entry, since
				// that class defines no equals.
				if (entry.control == control) {
					return entry;
				}
			}
			return null;
		}
	}
	
	/** The listener to notify when an error is raised by the device. */
	public CameraListener listener;
	/** The video stream of the connected camera device. */
	public UvcVideoStream device;
	/** The interfaces exposed by the device. */
	public List<InterfaceNode> interfaces;
	/** Indicates whether the controller as been opened. */
	public boolean ready;

	/**
	 * Builds a new instance with the specified device descriptor and the provider.
	 * 
	 * @param session
	 * 		the session manager.
	 * @param device
	 * 		the video stream of the USB device to which the controller is connected.
	 */
	public UvcCameraControl(CameraSession session, UvcVideoStream device) {
		super();
		this.device = device;
		// The unit list is read once here. Units the device reports later are not seen by this
		// controller.
		final List<UnitDescriptor> units = device.units;
		this.interfaces = new ArrayList<InterfaceNode>();
		for (UnitDescriptor unit : units) {
			this.interfaces.add(new InterfaceNode(unit));
		}
		// Set as soon as the interfaces are built, before any streaming starts; isOpen reports the
		// stream state instead.
		this.ready = true;
		// Enabled both on the Java stream object and on the native handle, so the two stay in
		// step.
		device.timestampEnabled = true;
		UsbJNI.setEnabled(device.nativeHandle, true);
	}
	
	/**
	 * Tells whether the camera device has auto-focus capabilities.
	 * 
	 * @return {@code true} if the device has auto-focus capabilities, {@code false} otherwise.
	 */
	public boolean hasAutoFocus() {
		// Requires an input terminal: findUnit returns null when the device has none, and node is
		// used without a check.
		InterfaceNode node = findUnit(UnitType.InputTerminal);
		ControlEntry control = node.findControl(CameraControl.FOCUS_AUTO);
		return control != null;
	}
	
	/**
	 * Tells whether the camera device has a gain control.
	 * 
	 * @return {@code true} if the device has a gain control, {@code false} otherwise.
	 */
	public boolean hasGain() {
		// Requires a processing unit among the interfaces. The same applies to hasSharpness.
		InterfaceNode node = findUnit(UnitType.ProcessingUnit);
		ControlEntry control = node.findControl(ProcessingControl.GAIN);
		return control != null;
	}
	
	/**
	 * Tells whether the camera device has a sharpness control.
	 * 
	 * @return {@code true} if the device has a sharpness control, {@code false} otherwise.
	 */
	public boolean hasSharpness() {
		InterfaceNode node = findUnit(UnitType.ProcessingUnit);
		ControlEntry control = node.findControl(ProcessingControl.SHARPNESS);
		return control != null;
	}
	
	/**
	 * Indicates whether this controller has been opened.
	 * 
	 * @return {@code true} if the controller has been opened, {@code false} otherwise.
	 */
	public boolean isOpen() {
		// device is dereferenced by the constructor, so it is null only if the public field was
		// cleared afterwards.
		if (device == null) throw new IllegalStateException();
		// Reflects the stream's own streaming flag, not the ready field.
		return device.streaming;
	}
	
	/**
	 * Finds the specified control among all controls exposed from this camera device.
	 * 
	 * @param control
	 * 		the control to find.
	 * 
	 * @return the descriptor of the found control.
	 */
	public final ControlEntry findControl(Control control) {
		// Searches the first processing unit, then the first input terminal, then the first
		// extension unit. Only the first node of each type is consulted. Enum controls can only
		// match in their own unit type, so the order mainly decides lookup cost.
		InterfaceNode node = null;
		ControlEntry entry = null;
		node = findUnit(UnitType.ProcessingUnit);
		entry = node != null ? node.findControl(control) : null;
		if (entry != null) return entry;
		node = findUnit(UnitType.InputTerminal);
		entry = node != null ? node.findControl(control) : null;
		if (entry != null) return entry;
		node = findUnit(UnitType.ExtensionUnit);
		entry = node != null ? node.findControl(control) : null;
		return entry;
	}
	
	/**
	 * Finds the specified interface node type among all interface exposed from this camera device.
	 * 
	 * @param type
	 * 		the interface node type to find.
	 * 
	 * @return the descriptor of the found interface.
	 */
	public final InterfaceNode findUnit(UnitType type) {
		// Returns the first node of the requested type. Later nodes of the same type are never
		// reached by findUnit or by anything built on it.
		for (InterfaceNode node : interfaces) {
			final UnitType unitType = UnitType.fromUsb(node.descriptor.getType());
			if (unitType == type) {
				return node;
			}
		}
		return null;
	}
	
	/**
	 * Gets the current value for the specified control.
	 * 
	 * @param control
	 * 		the control to query.
	 * 
	 * @return the current value of the specified control.
	 * 
	 * @throws LibraryException
	 * 		if the control cannot be read.
	 */
	public long getControlValue(Control control) throws LibraryException {
		final ControlEntry entry = findControl(control);
		// An unexposed control reads as 0, which cannot be told apart from a real value of 0. Use
		// findControl or a has* method to check that the control exists.
		if (entry == null) {
			return 0;
		}
		// Only UsbException is wrapped. The LibraryException keeps it as the cause.
		try {
			return entry.descriptor.getValue();
		} catch (UsbException e) {
			throw new LibraryException(e);
		}
	}
	
	/**
	 * Gets the maximum allowed value for the specified control.
	 * 
	 * @param control
	 * 		the control to query.
	 * 
	 * @return the maximum allowed value of the specified control.
	 */
	public long getControlMaximum(Control control) {
		final ControlEntry entry = findControl(control);
		// 0 when the control is not exposed. The same holds for the minimum, default and step
		// getters below.
		if (entry == null) return 0;
		return entry.descriptor.maximum;
	}
	
	/**
	 * Gets the minimum allowed value for the specified control.
	 * 
	 * @param control
	 * 		the control to query.
	 * 
	 * @return the minimum allowed value of the specified control.
	 */
	public long getControlMinimum(Control control) {
		final ControlEntry entry = findControl(control);
		if (entry == null) return 0;
		return entry.descriptor.minimum;
	}
	
	/**
	 * Gets the default value for the specified control.
	 * 
	 * @param control
	 * 		the control to query.
	 * 
	 * @return the default value of the specified control.
	 */
	public long getControlDefault(Control control) {
		final ControlEntry entry = findControl(control);
		if (entry == null) return 0;
		return entry.descriptor.defaultValue;
	}
	
	/**
	 * Gets the value increment for the specified control.
	 * 
	 * @param control
	 * 		the control to query.
	 * 
	 * @return the value increment of the specified control.
	 */
	public long getControlStep(Control control) {
		final ControlEntry entry = findControl(control);
		if (entry == null) return 0;
		return entry.descriptor.step;
	}
	
	/**
	 * Tells whether an extension control is available.
	 * 
	 * @param selector
	 * 		the selector code of the control.
	 * 
	 * @return {@code true} if the specified extension control is available, {@code false} otherwise.
	 */
	public boolean hasExtensionControl(int selector) {
		InterfaceNode node = findUnit(UnitType.ExtensionUnit);
		// A camera without an extension unit has none of its controls.
		if (node == null) {
			return false;
		}
		for (ControlEntry control : node.controls) {
			// The cast holds because ControlEntry gives every entry of a node typed ExtensionUnit
			// an ExtensionSelector.
			final ExtensionSelector extensionSelector = (ExtensionSelector)control.control;
			if (extensionSelector.selector == selector) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Gets the current value of the specified extension control.
	 * 
	 * @param selector
	 * 		the selector code of the control to read.
	 * 
	 * @return the current value of the specified extension control.
	 * 
	 * @throws LibraryException
	 * 		if the control cannot be read.
	 */
	public long getExtensionControl(int selector) throws LibraryException {
		InterfaceNode node = findUnit(UnitType.ExtensionUnit);
		if (node == null) {
			return 0;
		}
		for (ControlEntry control : node.controls) {
			final ExtensionSelector extensionSelector = (ExtensionSelector)control.control;
			if (extensionSelector.selector == selector) {
				// Passes the stored selector instance, not a new one, because findControl compares
				// controls by reference.
				return getControlValue(extensionSelector);
			}
		}
		// A selector that is not exposed reads as 0, the same as an unexposed standard control.
		return 0;
	}
	
	/**
	 * Sets the value of the specified control. Nothing is done if the device does not expose it.
	 * 
	 * @param control
	 * 		the control to write.
	 * @param value
	 * 		the value to set.
	 * 
	 * @throws LibraryException
	 * 		if the control cannot be written.
	 */
	public void setControl(Control control, long value) throws LibraryException {
		final ControlEntry entry = findControl(control);
		// Writing an unexposed control is silently ignored; no exception is raised.
		if (entry == null) {
			return;
		}
		try {
			// The value is passed on unchanged. It is not clamped to the descriptor's minimum or
			// maximum, nor rounded to its step.
			entry.descriptor.setValue(value);
		} catch (UsbException e) {
			throw new LibraryException(e);
		}
	}
	
	/**
	 * Sets the value of the specified extension control.
	 * 
	 * @param selector
	 * 		the selector code of the control to write.
	 * @param value
	 * 		the value to set.
	 * 
	 * @throws LibraryException
	 * 		if the control cannot be written.
	 */
	public void setExtensionControl(int selector, long value) throws LibraryException {
		InterfaceNode node = findUnit(UnitType.ExtensionUnit);
		if (node == null) {
			return;
		}
		for (ControlEntry control : node.controls) {
			final ExtensionSelector extensionSelector = (ExtensionSelector)control.control;
			// Stops at the first matching selector. If the same selector appears twice, only the
			// first entry is written.
			if (extensionSelector.selector == selector) {
				// Reaches findControl with the stored instance, so the reference comparison there
				// succeeds.
				setControl(extensionSelector, value);
				break;
			}
		}
	}
	
	
	/**
	 * Gets the auto-exposure mode.
	 * 
	 * @return the auto-exposure mode.
	 * 
	 * @throws LibraryException
	 * 			if the property cannot be read.
	 * 
	 * @see #setAutoExposureMode(long)
	 * 
	 */
	public long getAutoExposureMode() throws LibraryException {
		// Returns 0 when the input terminal does not expose this control.
		return getControlValue(CameraControl.AUTO_EXPOSURE_MODE);
	}
	/**
	 * Sets the auto-exposure mode.
	 * 
	 * @param value
	 * 			the auto-exposure mode to set.
	 * 
	 * @throws LibraryException
	 * 			if the property cannot be set.
	 * 
	 * @see #getAutoExposureMode()
	 *  
	 */
	public void setAutoExposureMode(long value) throws LibraryException {
		// Ignored when the input terminal does not expose this control.
		setControl(CameraControl.AUTO_EXPOSURE_MODE, value);
	}
	/**
	 * Gets the maximum allowed value for the auto-exposure mode.
	 * 
	 * @return the maximum auto-exposure mode.
	 * 
	 * @see #getAutoExposureMode()
	 * @see #setAutoExposureMode(long)
	 *  
	 */
	public long getAutoExposureModeMaximum() {
		return getControlMaximum(CameraControl.AUTO_EXPOSURE_MODE);
	}
	
	
	/**
	 * Sets the auto-focus mode.
	 * 
	 * @param value
	 * 			the auto-focus mode to set.
	 * 
	 * @throws LibraryException
	 * 			if the property cannot be set.
	 * 
	 * @see #getFocusAuto()
	 * 
	 */
	public void setFocusAuto(long value) throws LibraryException {
		setControl(CameraControl.FOCUS_AUTO, value);
	}
	
	
	/**
	 * Gets the auto-focus mode.
	 * 
	 * @return the auto-focus mode.
	 * 
	 * @throws LibraryException
	 * 			if the property cannot be read.
	 * 
	 * @see #setFocusAuto(long)
	 * 
	 */
	public long getFocusAuto() throws LibraryException {
		return getControlValue(CameraControl.FOCUS_AUTO);
	}
	
	
	/**
	 * Sets the brightness adjustment.
	 * 
	 * @param value
	 * 			the brightness adjustment to set.
	 * 
	 * @throws LibraryException
	 * 			if the property cannot be set.
	 * 
	 * @see #getBrightness()
	 * 
	 */
	public void setBrightness(long value) throws LibraryException {
		// Ignored when the processing unit does not expose brightness.
		setControl(ProcessingControl.BRIGHTNESS, value);
	}

	
	/**
	 * Gets the brightness adjustment.
	 * 
	 * @return the brightness adjustment.
	 * 
	 * @throws LibraryException
	 * 			if the property cannot be read.
	 * 
	 * @see #setBrightness(long)
	 * 
	 */
	public long getBrightness() throws LibraryException {
		return getControlValue(ProcessingControl.BRIGHTNESS);
	}

	/**
	 * Sets the contrast adjustment.
	 * 
	 * @param value
	 * 			the contrast adjustment to set.
	 * 
	 * @throws LibraryException
	 * 			if the property cannot be set.
	 * 
	 * @see #getContrast()
	 * 
	 */
	public void setContrast(long value) throws LibraryException {
		setControl(ProcessingControl.CONTRAST, value);
	}

	/**
	 * Gets the maximum allowed value for the brightness adjustment.
	 * 
	 * @return the maximum brightness adjustment.
	 * 
	 * @see #getBrightness()
	 * @see #setBrightness(long)
	 * 
	 */
	public long getBrightnessMaximum() {
		return getControlMaximum(ProcessingControl.BRIGHTNESS);
	}

	/**
	 * Sets the absolute exposure time adjustment.
	 * 
	 * @param value
	 * 			the absolute exposure time adjustment to set.
	 * 
	 * @throws LibraryException
	 * 			if the property cannot be set.
	 * 
	 * @see #getExposureTimeAbsolute()
	 * 
	 */
	public void setExposureTimeAbsolute(long value) throws LibraryException {
		setControl(CameraControl.EXPOSURE_TIME_ABSOLUTE, value);
	}

	/**
	 * Gets the minimum allowed value for the brightness adjustment.
	 * 
	 * @return the minimum brightness adjustment.
	 * 
	 * @see #getBrightness()
	 * @see #setBrightness(long)
	 * 
	 */
	public long getBrightnessMinimum() {
		return getControlMinimum(ProcessingControl.BRIGHTNESS);
	}

	/**
	 * Sets the absolute focus adjustment.
	 * 
	 * @param value
	 * 			the absolute focus adjustment to set.
	 * 
	 * @throws LibraryException
	 * 			if the property cannot be set.
	 * 
	 * @see #getFocusAbsolute()
	 * 
	 */
	public void setFocusAbsolute(long value) throws LibraryException {
		setControl(CameraControl.FOCUS_ABSOLUTE, value);
	}

	/**
	 * Gets the default value for the brightness adjustment.
	 * 
	 * @return the default brightness adjustment.
	 * 
	 * @see #getBrightness()
	 * @see #setBrightness(long)
	 * 
	 */
	public long getBrightnessDefault() {
		return getControlDefault(ProcessingControl.BRIGHTNESS);
	}

	/**
	 * Sets the gain adjustment.
	 * 
	 * @param value
	 * 			the gain adjustment to set.
	 * 
	 * @throws LibraryException
	 * 			if the property cannot be set.
	 * 
	 * @see #getGain()
	 * 
	 */
	public void setGain(long value) throws LibraryException {
		setControl(ProcessingControl.GAIN, value);
	}

	/**
	 * Gets the value increment for the brightness adjustment.
	 * 
	 * @return the brightness adjustment increment.
	 * 
	 * @see #setBrightness(long)
	 * 
	 */
	public long getBrightnessStep() {
		return getControlStep(ProcessingControl.BRIGHTNESS);
	}

	/**
	 * Sets the gamma adjustment.
	 * 
	 * @param value
	 * 			the gamma adjustment to set.
	 * 
	 * @throws LibraryException
	 * 			if the property cannot be set.
	 * 
	 * @see #getGamma()
	 * 
	 */
	public void setGamma(long value) throws LibraryException {
		setControl(ProcessingControl.GAMMA, value);
	}

	/**
	 * Gets the contrast adjustment.
	 * 
	 * @return the contrast adjustment.
	 * 
	 * @throws LibraryException
	 * 			if the property cannot be read.
	 * 
	 * @see #setContrast(long)
	 * 
	 */
	public long getContrast() throws LibraryException {
		return getControlValue(ProcessingControl.CONTRAST);
	}

	/**
	 * Sets the hue adjustment.
	 * 
	 * @param value
	 * 			the hue adjustment to set.
	 * 
	 * @throws LibraryException
	 * 			if the property cannot be set.
	 * 
	 * @see #getHue()
	 * 
	 */
	public void setHue(long value) throws LibraryException {
		setControl(ProcessingControl.HUE, value);
	}

	/**
	 * Gets the maximum allowed value for the contrast adjustment.
	 * 
	 * @return the maximum contrast adjustment.
	 * 
	 * @see #getContrast()
	 * @see #setContrast(long)
	 * 
	 */
	public long getContrastMaximum() {
		return getControlMaximum(ProcessingControl.CONTRAST);
	}

	/**
	 * Sets the power line adjustment.
	 * 
	 * @param value
	 * 			the power line adjustment to set.
	 * 
	 * @throws LibraryException
	 * 			if the property cannot be set.
	 * 
	 * @see #getPowerLineFrequency()
	 * 
	 */
	public void setPowerLineFrequency(long value) throws LibraryException {
		setControl(ProcessingControl.POWER_LINE_FREQUENCY, value);
	}



	/**
	 * Gets the absolute exposure time adjustment.
	 * 
	 * @return the absolute exposure time adjustment.
	 * 
	 * @throws LibraryException
	 * 			if the property cannot be read.
	 * 
	 * @see #setExposureTimeAbsolute(long)
	 * 
	 */
	public long getExposureTimeAbsolute() throws LibraryException {
		return getControlValue(CameraControl.EXPOSURE_TIME_ABSOLUTE);
	}

	/**
	 * Sets the saturation adjustment.
	 * 
	 * @param value
	 * 			the saturation adjustment to set.
	 * 
	 * @throws LibraryException
	 * 			if the property cannot be set.
	 * 
	 * @see #getSaturation()
	 * 
	 */
	public void setSaturation(long value) throws LibraryException {
		setControl(ProcessingControl.SATURATION, value);
	}

	/**
	 * Gets the maximum allowed value for the absolute exposure time adjustment.
	 * 
	 * @return the maximum absolute exposure time adjustment.
	 * 
	 * @see #getExposureTimeAbsolute()
	 * @see #setExposureTimeAbsolute(long)
	 * 
	 */
	public long getExposureTimeAbsoluteMaximum() {
		return getControlMaximum(CameraControl.EXPOSURE_TIME_ABSOLUTE);
	}

	/**
	 * Sets the sharpness adjustment.
	 * 
	 * @param value
	 * 			the sharpness adjustment to set.
	 * 
	 * @throws LibraryException
	 * 			if the property cannot be set.
	 * 
	 * @see #getSharpness()
	 * 
	 */
	public void setSharpness(long value) throws LibraryException {
		setControl(ProcessingControl.SHARPNESS, value);
	}

	/**
	 * Gets the minimum allowed value for the absolute exposure time adjustment.
	 * 
	 * @return the minimum absolute exposure time adjustment.
	 * 
	 * @see #getExposureTimeAbsolute()
	 * @see #setExposureTimeAbsolute(long)
	 * 
	 */
	public long getExposureTimeAbsoluteMinimum() {
		return getControlMinimum(CameraControl.EXPOSURE_TIME_ABSOLUTE);
	}

	/**
	 * Sets the white balance temperature auto-mode.
	 * 
	 * @param value
	 * 			the white balance temperature auto-mode to set.
	 * 
	 * @throws LibraryException
	 * 			if the property cannot be set.
	 * 
	 * @see #getWhiteBalanceTemperatureAuto()
	 * 
	 */
	public void setWhiteBalanceTemperatureAuto(long value) throws LibraryException {
		setControl(ProcessingControl.WHITE_BALANCE_TEMPERATURE_AUTO, value);
	}

	/**
	 * Gets the default value for the absolute exposure time adjustment.
	 * 
	 * @return the default absolute exposure time adjustment.
	 * 
	 * @see #getExposureTimeAbsolute()
	 * @see #setExposureTimeAbsolute(long)
	 * 
	 */
	public long getExposureTimeAbsoluteDefault() {
		return getControlDefault(CameraControl.EXPOSURE_TIME_ABSOLUTE);
	}

	/**
	 * Sets the white balance temperature adjustment.
	 * 
	 * @param value
	 * 			the white balance temperature adjustment to set.
	 * 
	 * @throws LibraryException
	 * 			if the property cannot be set.
	 * 
	 * @see #getWhiteBalanceTemperature()
	 * 
	 */
	public void setWhiteBalanceTemperature(long value) throws LibraryException {
		setControl(ProcessingControl.WHITE_BALANCE_TEMPERATURE, value);
	}

	/**
	 * Gets the value increment for the absolute exposure time adjustment.
	 * 
	 * @return the absolute exposure time adjustment increment.
	 * 
	 * @see #getExposureTimeAbsolute()
	 * @see #setExposureTimeAbsolute(long)
	 * 
	 */
	public long getExposureTimeAbsoluteStep() {
		return getControlStep(CameraControl.EXPOSURE_TIME_ABSOLUTE);
	}

	/**
	 * Gets the absolute focus adjustment.
	 * 
	 * @return the absolute focus adjustment.
	 * 
	 * @throws LibraryException
	 * 			if the property cannot be read.
	 * 
	 * @see #setFocusAbsolute(long)
	 * 
	 */
	public long getFocusAbsolute() throws LibraryException {
		return getControlValue(CameraControl.FOCUS_ABSOLUTE);
	}

	/**
	 * Gets the minimum allowed value for the absolute focus adjustment.
	 * 
	 * @return the minimum absolute focus adjustment.
	 * 
	 * @see #getFocusAbsolute()
	 * @see #setFocusAbsolute(long)
	 * 
	 */
	public long getFocusAbsoluteMinimum() {
		return getControlMinimum(CameraControl.FOCUS_ABSOLUTE);
	}

	/**
	 * Gets the maximum value for the absolute focus adjustment.
	 * 
	 * @return the maximum absolute focus adjustment.
	 * 
	 * @see #getFocusAbsolute()
	 * @see #setFocusAbsolute(long)
	 * 
	 */
	public long getFocusAbsoluteMaximum() {
		return getControlMaximum(CameraControl.FOCUS_ABSOLUTE);
	}

	/**
	 * Gets the default value for the absolute focus adjustment.
	 * 
	 * @return the default absolute focus adjustment.
	 * 
	 * @see #getFocusAbsolute()
	 * @see #setFocusAbsolute(long)
	 * 
	 */
	public long getFocusAbsoluteDefault() {
		return getControlDefault(CameraControl.FOCUS_ABSOLUTE);
	}

	/**
	 * Gets the value increment for the absolute focus adjustment.
	 * 
	 * @return the absolute focus adjustment increment.
	 * 
	 * @see #getFocusAbsolute()
	 * @see #setFocusAbsolute(long)
	 * 
	 */
	public long getFocusAbsoluteStep() {
		return getControlStep(CameraControl.FOCUS_ABSOLUTE);
	}

	/**
	 * Gets the gain adjustment.
	 * 
	 * @return the gain adjustment.
	 * 
	 * @throws LibraryException
	 * 			if the property cannot be read.
	 * 
	 * @see #setGain(long)
	 * 
	 */
	public long getGain() throws LibraryException {
		return getControlValue(ProcessingControl.GAIN);
	}

	/**
	 * Gets the maximum allowed value for the gain adjustment.
	 * 
	 * @return the maximum gain adjustment.
	 * 
	 * @see #getGain()
	 * @see #setGain(long)
	 * 
	 */
	public long getGainMaximum() {
		return getControlMaximum(ProcessingControl.GAIN);
	}

	/**
	 * Gets the minimum allowed value for the gain adjustment.
	 * 
	 * @return the minimum gain adjustment.
	 * 
	 * @see #getGain()
	 * @see #setGain(long)
	 * 
	 */
	public long getGainMinimum() {
		return getControlMinimum(ProcessingControl.GAIN);
	}

	/**
	 * Gets the default value for the gain adjustment.
	 * 
	 * @return the default gain adjustment.
	 * 
	 * @see #getGain()
	 * @see #setGain(long)
	 * 
	 */
	public long getGainDefault() {
		return getControlDefault(ProcessingControl.GAIN);
	}

	/**
	 * Gets the value increment for the gain adjustment.
	 * 
	 * @return the gain adjustment increment.
	 * 
	 * @see #getGain()
	 * @see #setGain(long)
	 * 
	 */
	public long getGainStep() {
		return getControlStep(ProcessingControl.GAIN);
	}

	/**
	 * Gets the gamma adjustment.
	 * 
	 * @return the gamma adjustment.
	 * 
	 * @throws LibraryException
	 * 			if the property cannot be read.
	 * 
	 * @see #setGamma(long)
	 * 
	 */
	public long getGamma() throws LibraryException {
		return getControlValue(ProcessingControl.GAMMA);
	}

	/**
	 * Gets the maximum allowed value for the gamma adjustment.
	 * 
	 * @return the maximum gamma adjustment.
	 * 
	 * @see #getGamma()
	 * @see #setGamma(long)
	 * 
	 */
	public long getGammaMaximum() {
		return getControlMaximum(ProcessingControl.GAMMA);
	}

	/**
	 * Gets the hue adjustment.
	 * 
	 * @return the hue adjustment.
	 * 
	 * @throws LibraryException
	 * 			if the property cannot be read.
	 * 
	 * @see #setHue(long)
	 * 
	 */
	public long getHue() throws LibraryException {
		return getControlValue(ProcessingControl.HUE);
	}

	/**
	 * Gets the maximum allowed value for the hue adjustment.
	 * 
	 * @return the maximum hue adjustment.
	 * 
	 * @see #getHue()
	 * @see #setHue(long)
	 * 
	 */
	public long getHueMaximum() {
		return getControlMaximum(ProcessingControl.HUE);
	}

	/**
	 * Gets the power line adjustment.
	 * 
	 * @return the power line adjustment.
	 * 
	 * @throws LibraryException
	 * 			if the property cannot be read.
	 * 
	 * @see #setPowerLineFrequency(long)
	 * 
	 */
	public long getPowerLineFrequency() throws LibraryException {
		return getControlValue(ProcessingControl.POWER_LINE_FREQUENCY);
	}

	/**
	 * Gets the maximum allowed value for the power line adjustment.
	 * 
	 * @return the maximum power line adjustment.
	 * 
	 * @see #getPowerLineFrequency()
	 * @see #setPowerLineFrequency(long)
	 * 
	 */
	public long getPowerLineFrequencyMaximum() {
		return getControlMaximum(ProcessingControl.POWER_LINE_FREQUENCY);
	}

	/**
	 * Gets the saturation adjustment.
	 * 
	 * @return the saturation adjustment.
	 * 
	 * @throws LibraryException
	 * 			if the property cannot be read.
	 * 
	 * @see #setSaturation(long)
	 * 
	 */
	public long getSaturation() throws LibraryException {
		return getControlValue(ProcessingControl.SATURATION);
	}

	/**
	 * Gets the maximum allowed value for the saturation adjustment.
	 * 
	 * @return the maximum saturation adjustment.
	 * 
	 * @see #getSaturation()
	 * @see #setSaturation(long)
	 * 
	 */
	public long getSaturationMaximum() {
		return getControlMaximum(ProcessingControl.SATURATION);
	}

	/**
	 * Gets the sharpness adjustment.
	 * 
	 * @return the sharpness adjustment.
	 * 
	 * @throws LibraryException
	 * 			if the property cannot be read.
	 * 
	 * @see #setSharpness(long)
	 * 
	 */
	public long getSharpness() throws LibraryException {
		return getControlValue(ProcessingControl.SHARPNESS);
	}

	/**
	 * Gets the maximum allowed value for the sharpness adjustment.
	 * 
	 * @return the maximum sharpness adjustment.
	 * 
	 * @see #getSharpness()
	 * @see #setSharpness(long)
	 * 
	 */
	public long getSharpnessMaximum() {
		return getControlMaximum(ProcessingControl.SHARPNESS);
	}

	/**
	 * Gets the minimum allowed value for the sharpness adjustment.
	 * 
	 * @return the minimum sharpness adjustment.
	 * 
	 * @see #getSharpness()
	 * @see #setSharpness(long)
	 * 
	 */
	public long getSharpnessMinimum() {
		return getControlMinimum(ProcessingControl.SHARPNESS);
	}

	/**
	 * Gets the default value for the sharpness adjustment.
	 * 
	 * @return the default sharpness adjustment.
	 * 
	 * @see #getSharpness()
	 * @see #setSharpness(long)
	 * 
	 */
	public long getSharpnessDefault() {
		return getControlDefault(ProcessingControl.SHARPNESS);
	}

	/**
	 * Gets the value increment for the sharpness adjustment.
	 * 
	 * @return the sharpness adjustment increment.
	 * 
	 * @see #getSharpness()
	 * @see #setSharpness(long)
	 * 
	 */
	public long getSharpnessStep() {
		return getControlStep(ProcessingControl.SHARPNESS);
	}

	/**
	 * Gets the white balance temperature auto-mode.
	 * 
	 * @return the white balance temperature auto-mode.
	 * 
	 * @throws LibraryException
	 * 			if the property cannot be read.
	 * 
	 * @see #setWhiteBalanceTemperatureAuto(long)
	 * 
	 */
	public long getWhiteBalanceTemperatureAuto() throws LibraryException {
		return getControlValue(ProcessingControl.WHITE_BALANCE_TEMPERATURE_AUTO);
	}

	/**
	 * Gets the maximum allowed value for the white balance temperature auto-mode.
	 * 
	 * @return the maximum white balance temperature auto-mode.
	 * 
	 * @see #getWhiteBalanceTemperatureAuto()
	 * @see #setWhiteBalanceTemperatureAuto(long)
	 * 
	 */
	public long getWhiteBalanceTemperatureAutoMaximum() {
		return getControlMaximum(ProcessingControl.WHITE_BALANCE_TEMPERATURE_AUTO);
	}

	/**
	 * Gets the white balance temperature adjustment.
	 * 
	 * @return the white balance temperature adjustment.
	 * 
	 * @throws LibraryException
	 * 			if the property cannot be read.
	 * 
	 * @see #setWhiteBalanceTemperature(long)
	 * 
	 */
	public long getWhiteBalanceTemperature() throws LibraryException {
		return getControlValue(ProcessingControl.WHITE_BALANCE_TEMPERATURE);
	}

	/**
	 * Gets the maximum allowed value for the white balance temperature adjustment.
	 * 
	 * @return the maximum white balance temperature adjustment.
	 * 
	 * @see #getWhiteBalanceTemperature()
	 * @see #setWhiteBalanceTemperature(long)
	 * 
	 */
	public long getWhiteBalanceTemperatureMaximum() {
		return getControlMaximum(ProcessingControl.WHITE_BALANCE_TEMPERATURE);
	}

	/**
	 * Gets the minimum allowed value for the white balance temperature adjustment.
	 * 
	 * @return the minimum white balance temperature adjustment.
	 * 
	 * @see #getWhiteBalanceTemperature()
	 * @see #setWhiteBalanceTemperature(long)
	 * 
	 */
	public long getWhiteBalanceTemperatureMinimum() {
		return getControlMinimum(ProcessingControl.WHITE_BALANCE_TEMPERATURE);
	}

	/**
	 * Gets the default value for the white balance temperature adjustment.
	 * 
	 * @return the default white balance temperature adjustment.
	 * 
	 * @see #getWhiteBalanceTemperature()
	 * @see #setWhiteBalanceTemperature(long)
	 * 
	 */
	public long getWhiteBalanceTemperatureDefault() {
		return getControlDefault(ProcessingControl.WHITE_BALANCE_TEMPERATURE);
	}

	/**
	 * Gets the value increment for the white balance temperature adjustment.
	 * 
	 * @return the white balance temperature adjustment increment.
	 * 
	 * @see #getWhiteBalanceTemperature()
	 * @see #setWhiteBalanceTemperature(long)
	 * 
	 */
	public long getWhiteBalanceTemperatureStep() {
		return getControlStep(ProcessingControl.WHITE_BALANCE_TEMPERATURE);
	}

	/**
	 * Stops the video stream of the device.
	 * 
	 * @throws IllegalStateException
	 * 		if no device is attached.
	 * 
	 */
	public void stop() {
		if (device == null) throw new IllegalStateException();
		device.stop();
	}

}
