/*
 * Builds an XmlNode tree from a stream with an Android pull parser, namespace processing off, and
 * returns the root element only when it is named COLLADA, otherwise null. parseNode recurses once
 * per start tag and returns at the matching end tag, attaching attributes and text as it goes.
 * Parser and I/O errors are rethrown as RuntimeException, and the stream is closed in the finally
 * block on every path.
 */
package com.lanrara.vsight.fileviewerapp.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParser {

	public static XmlNode parse(InputStream inputStream) {
		try {
			XmlPullParser pullParser = Xml.newPullParser();
			pullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser detect it from the stream.
			pullParser.setInput(inputStream, null);

			if (pullParser.getEventType() == XmlPullParser.START_DOCUMENT) {

				// Wrapper node to which the root element is attached as a child.
				XmlNode document = new XmlNode("xml");
				parseNode(pullParser, document);
				return document.getChild("COLLADA");
			} else {
				return null;
			}
		} catch (XmlPullParserException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Reads events after the current one: each start tag adds a child and recurses into it, its
	 * end tag returns here, and text replaces the node's text. For "<a>\n<b/>\n</a>" node a ends
	 * with text "\n", the run after b.
	 */
	private static void parseNode(XmlPullParser pullParser, XmlNode xmlNode) throws IOException,
			XmlPullParserException {
		int token = pullParser.next();

		while (token != XmlPullParser.END_DOCUMENT) {
			if (token == XmlPullParser.START_TAG) {
				XmlNode childNode = new XmlNode(pullParser.getName());
				for (int i = 0; i < pullParser.getAttributeCount(); i++) {
					childNode.putAttribute(pullParser.getAttributeName(i), pullParser.getAttributeValue(i));
				}

				xmlNode.addChild(childNode);
				parseNode(pullParser, childNode);

			} else if (token == XmlPullParser.END_TAG) {
				return;

			} else if (token == XmlPullParser.TEXT) {
				xmlNode.setText(pullParser.getText());
			}

			token = pullParser.next();
		}
	}
}
