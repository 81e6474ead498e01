/*
 * Describes a card template: its size and background, per-side borders, margins and padding, an
 * optional image, and a metadata group holding up to three text fields. Each constructor seeds the
 * LEFT, RIGHT, TOP and BOTTOM keys with zero values, so lookups for those sides find an entry. The
 * nested types use custom Java serialization. Each one writes a long marker first and then its
 * fields in a fixed order, and its readObject reads them back in that same order. TemplateImage
 * and TextField write marker 2 and append backgroundColor at the end.
 */
package com.briviza.services.portfolio.model.vo;

import com.briviza.services.portfolio.model.CardTemplate.CardBlueprint;
import com.briviza.services.portfolio.model.CardTemplate.GroupAlignment;
import com.briviza.services.portfolio.model.CardTemplate.Layout;
import com.briviza.services.portfolio.model.CardTemplate.TextAlignment;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

public class CardTemplateDescriptor extends EntityDescriptor {
	
	/**
	 * No initializer, so this stays null until the caller assigns a blueprint.
	 */
	public CardBlueprint blueprint;
	public Integer width = null;
	public Integer height = null;
	/**
	 * Unlike width and height, this boxed value starts with a color rather than null.
	 */
	public Integer backgroundColor = 0xFFFFFF;
	public HashMap<Layout, Border> borders = new HashMap<Layout, Border>();
	public HashMap<Layout, String> margins = new HashMap<Layout, String>();
	public HashMap<Layout, String> padding = new HashMap<Layout, String>();
	public TemplateImage image = null;
	/**
	 * The metadata group is created eagerly, while image stays null and must be created before it
	 * is filled in.
	 */
	public MetadataGroup metadataGroup = new MetadataGroup();
	
	/**
	 * Every side gets its own Border instance, so changing the stroke of one side leaves the other
	 * three unchanged.
	 */
	public CardTemplateDescriptor() {
		borders.put(Layout.LEFT, new Border());
		borders.put(Layout.RIGHT, new Border());
		borders.put(Layout.TOP, new Border());
		borders.put(Layout.BOTTOM, new Border());
		margins.put(Layout.LEFT, "0dip");
		margins.put(Layout.RIGHT, "0dip");
		margins.put(Layout.TOP, "0dip");
		margins.put(Layout.BOTTOM, "0dip");
		padding.put(Layout.LEFT, "0dip");
		padding.put(Layout.RIGHT, "0dip");
		padding.put(Layout.TOP, "0dip");
		padding.put(Layout.BOTTOM, "0dip");
	}
	
	public static class Border implements Serializable {
		private static final long serialVersionUID = 1L;
		public String stroke = "0dip";
		public int color = 0xFFFFFFFF;
		
		/**
		 * Writes marker 1, then stroke and then color; readObject must consume them in exactly
		 * this order.
		 */
		private void writeObject(java.io.ObjectOutputStream out) throws IOException {
			out.writeLong(1L);
			out.writeObject(stroke);
			out.writeInt(color);
    	}
		
		private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
			// All Border streams have one shape, so the marker is read only to advance past it.
			@SuppressWarnings("unused")
			long v = in.readLong();
			stroke = (String) in.readObject();
			color = in.readInt();
		}
	}
	
	public static class TemplateImage implements Serializable {
		private static final long serialVersionUID = 1L;
		public HashMap<Layout, String> margins = new HashMap<Layout, String>();
		public double aspectRatio = 0.0;
		public int backgroundColor = 0xFFFFFF;
		public int overlayColor = 0xFFFFFF;
		public String source = null;
		
		public TemplateImage() {
			margins.put(Layout.LEFT, "0dip");
			margins.put(Layout.RIGHT, "0dip");
			margins.put(Layout.TOP, "0dip");
			margins.put(Layout.BOTTOM, "0dip");
		}
		
		/**
		 * Stream layout: long 2, margins, aspectRatio, overlayColor, source, backgroundColor.
		 * readObject mirrors this order; a stream marked 1 ends before backgroundColor, which then
		 * takes its default.
		 */
		private void writeObject(java.io.ObjectOutputStream out) throws IOException {
			out.writeLong(2L);
			out.writeObject(margins);
			out.writeDouble(aspectRatio);
			out.writeInt(overlayColor);
			out.writeObject(source);
			out.writeInt(backgroundColor);
    	}
		
		@SuppressWarnings("unchecked")
		private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
			// Any marker above 1 means backgroundColor follows. For example, v = 2 reads a final
			// int, and v = 1 stops after source.
			long v = in.readLong();
			// Deserialization runs neither this class's constructor nor its field initializers.
			// Each field holds only what is read here, and the map is whatever was written,
			// including null.
			margins = (HashMap<Layout, String>) in.readObject();
			aspectRatio = in.readDouble();
			overlayColor = in.readInt();
			source = (String) in.readObject();
			// The 0xFFFFFF fallback must be spelled out here, because the field initializer does
			// not run during deserialization.
			backgroundColor = v > 1 ? in.readInt() : 0xFFFFFF;
		}
	}
	
	public static class MetadataGroup implements Serializable {
		private static final long serialVersionUID = 1L;
		public HashMap<Layout, String> margins = new HashMap<Layout, String>();
		public HashMap<Layout, String> padding = new HashMap<Layout, String>();
		public TextField field1 = null;
		public TextField field2 = null;
		public TextField field3 = null;
		public GroupAlignment align = GroupAlignment.TOP;
		public int backgroundColor = 0xFFFFFF;
		
		public MetadataGroup() {
			margins.put(Layout.LEFT, "0dip");
			margins.put(Layout.RIGHT, "0dip");
			margins.put(Layout.TOP, "0dip");
			margins.put(Layout.BOTTOM, "0dip");
			padding.put(Layout.LEFT, "0dip");
			padding.put(Layout.RIGHT, "0dip");
			padding.put(Layout.TOP, "0dip");
			padding.put(Layout.BOTTOM, "0dip");
		}
		/**
		 * Null text fields are written as null and read back as null. Non-null ones go through
		 * TextField's own writeObject, and align is written as an enum object.
		 */
		private void writeObject(java.io.ObjectOutputStream out) throws IOException {
			out.writeLong(1L);
			out.writeObject(margins);
			out.writeObject(padding);
			out.writeObject(field1);
			out.writeObject(field2);
			out.writeObject(field3);
			out.writeObject(align);
			out.writeInt(backgroundColor);
    	}
		
		@SuppressWarnings("unchecked")
		private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
			// MetadataGroup has only one stream layout, so the marker is consumed and ignored.
			@SuppressWarnings("unused")
			long v = in.readLong();
			margins = (HashMap<Layout, String>) in.readObject();
			padding = (HashMap<Layout, String>) in.readObject();
			field1 = (TextField) in.readObject();
			field2 = (TextField) in.readObject();
			field3 = (TextField) in.readObject();
			align = (GroupAlignment) in.readObject();
			backgroundColor = in.readInt();
		}
	}
	
	public static class TextField implements Serializable {
		private static final long serialVersionUID = 1L;
		public HashMap<Layout, String> margins = new HashMap<Layout, String>();
		public HashMap<Layout, String> padding = new HashMap<Layout, String>();
		public TextAlignment align = TextAlignment.LEFT;
		public String fontFace = null;
		/**
		 * Sizes and spacing are kept as text with a unit or keyword and are not parsed in this
		 * class.
		 */
		public String fontSize = "12dip";
		public int fontColor = 0xFF000000;
		public int backgroundColor = 0xFFFFFF;
		public String leading = "auto";
		public String letterSpacing = "auto";
		public String text = "";
		
		public TextField() {
			margins.put(Layout.LEFT, "0dip");
			margins.put(Layout.RIGHT, "0dip");
			margins.put(Layout.TOP, "0dip");
			margins.put(Layout.BOTTOM, "0dip");
			padding.put(Layout.LEFT, "0dip");
			padding.put(Layout.RIGHT, "0dip");
			padding.put(Layout.TOP, "0dip");
			padding.put(Layout.BOTTOM, "0dip");
		}
		
		/**
		 * Stream layout: long 2, margins, padding, align, fontFace, fontSize, fontColor, leading,
		 * letterSpacing, text, backgroundColor. readObject must keep this order; a stream marked 1
		 * ends before backgroundColor, which then takes its default.
		 */
		private void writeObject(java.io.ObjectOutputStream out) throws IOException {
			out.writeLong(2L);
			out.writeObject(margins);
			out.writeObject(padding);
			out.writeObject(align);
			out.writeObject(fontFace);
			out.writeObject(fontSize);
			out.writeInt(fontColor);
			out.writeObject(leading);
			out.writeObject(letterSpacing);
			out.writeObject(text);
			out.writeInt(backgroundColor);
    	}
		
		@SuppressWarnings("unchecked")
		private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
			// The marker tells whether backgroundColor follows, as in TemplateImage.
			long v = in.readLong();
			margins = (HashMap<Layout, String>) in.readObject();
			padding = (HashMap<Layout, String>) in.readObject();
			// Each cast expects the type written at this position. Reading out of order fails with
			// a ClassCastException, or with an OptionalDataException where primitive data comes
			// next.
			align = (TextAlignment) in.readObject();
			fontFace = (String) in.readObject();
			fontSize = (String) in.readObject();
			fontColor = in.readInt();
			leading = (String) in.readObject();
			letterSpacing = (String) in.readObject();
			text = (String) in.readObject();
			// As in TemplateImage, this default must be given explicitly, because no field
			// initializer runs while reading.
			backgroundColor = v > 1 ? in.readInt() : 0xFFFFFF;
		}
		
	}

}
