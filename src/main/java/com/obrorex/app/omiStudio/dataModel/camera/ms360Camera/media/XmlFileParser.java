/*
 * Turns the XML file list reported by the camera into CameraFileInfo records with a SAX handler.
 * startElement opens a record at each File tag and resets the text buffer, characters collects
 * element text without spaces or newlines, and endElement stores that text into the open record by
 * tag name, appending the record when File closes. A NAME that cannot be parsed drops the open
 * record, and later tags are ignored until the next File. Any exception during parsing ends it
 * early, and the records completed so far are returned.
 */
package com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.media;

import android.util.Log;

import com.obrorex.app.omiStudio.dataModel.camera.CameraMedia;
import com.obrorex.log.LogSystem;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlFileParser extends DefaultHandler {
	static final String TAG = "XmlFileParser";
	List<CameraFileInfo> fileInfos;
	CameraFileInfo curFileInfo = null;
	String currentElementValue;

	/**
	 * Each call uses a fresh handler, because the parsing state lives in instance fields.
	 */
	public static List<CameraFileInfo> parseXml(String xml) {
		XmlFileParser handler = new XmlFileParser();
		return handler._parseXml(xml);
	}

	List<CameraFileInfo> _parseXml(String xmlString) {
		fileInfos = new ArrayList<CameraFileInfo>();

		// A null input yields an empty list rather than an error.
		if(xmlString == null)
			return fileInfos;

		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser parser = null;
		try {
			parser = spf.newSAXParser();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return fileInfos;
		}

		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
			parser.parse(bais, this);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return fileInfos;
		}

		return fileInfos;
	}

	//external entities are never loaded
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}

	@Override
	public void startElement(	String namespaceURI,
								String localName,
								String qName,
								Attributes atts) throws SAXException
	{
		if(localName.equals("File"))
			curFileInfo = new CameraFileInfo();

		currentElementValue = "";
	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		for(int i = start; i < start + length; ++ i) {
			if(ch[i] != '\n' && ch[i] != ' ')
				currentElementValue += ch[i];

		}
	}
	@Override
	public void endElement(	String namespaceURI,
							String localName,
							String qName) throws SAXException {
		// Text outside a File element, or inside a record already dropped, is discarded.
		if(curFileInfo == null) {
			currentElementValue = "";
			return ;
		}

		if(localName.equals("File")) {
			fileInfos.add(curFileInfo);
			curFileInfo = null;
			currentElementValue = "";
			return ;
		}
		else if(localName.equals("NAME")) {
			curFileInfo.fullName = currentElementValue;
			// The first letter picks the type, and the two-letter LP and LV are tested only after
			// V, P and T fail. An empty name throws here and ends the whole parse.
			if(currentElementValue.substring(0, 1).equals("V"))
				curFileInfo.mediaType = CameraMedia.CAMERA_MIDIA_TYPE.MEDIA_TYPE_VIDEO;
			else if(currentElementValue.substring(0, 1).equals("P"))
				curFileInfo.mediaType = CameraMedia.CAMERA_MIDIA_TYPE.MEDIA_TYPE_PHOTO;
			else if(currentElementValue.substring(0, 1).equals("T"))
				curFileInfo.mediaType = CameraMedia.CAMERA_MIDIA_TYPE.MEDIA_TYPE_TIMELAPESE_VIDEO;
			else if(currentElementValue.substring(0, 2).equals("LP"))
				curFileInfo.mediaType = CameraMedia.CAMERA_MIDIA_TYPE.MEDIA_TYPE_LIFELOG_PHOTO;
			else if(currentElementValue.substring(0, 2).equals("LV"))
				curFileInfo.mediaType = CameraMedia.CAMERA_MIDIA_TYPE.MEDIA_TYPE_LIFELOG_VIDEO;
			else {
				LogSystem.e(TAG, String.format("parse file failed, file name:%s", currentElementValue));
				curFileInfo = null;
				return ;
			}

			// The extension is removed and the rest is split on '_'. E.g. "V_<date>_<time>_2"
			// gives four parts, videoIdx 2 and fileStartDatetime "<date>_<time>", which is parsed
			// as yyyyMMdd_HHmmss.
			currentElementValue = currentElementValue.substring(0, currentElementValue.lastIndexOf('.'));
			String[] tmpStrs = currentElementValue.split("_");
			if(tmpStrs.length < 3) {
				LogSystem.e(TAG, String.format("parse file failed, file name:%s", currentElementValue));
				curFileInfo = null;
				return ;
			}

			if(curFileInfo.mediaType == CameraMedia.CAMERA_MIDIA_TYPE.MEDIA_TYPE_VIDEO && tmpStrs.length >= 4)
				curFileInfo.videoIdx = Integer.parseInt(tmpStrs[3]);
			curFileInfo.fileStartDatetime = tmpStrs[1] + "_" + tmpStrs[2];

			DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

			try {
				curFileInfo.time = dateFormat.parse(curFileInfo.fileStartDatetime);
			} catch (Exception e) {
				LogSystem.e(TAG, String.format("parse file date failed, file name:%s", currentElementValue));
				curFileInfo = null;
				return ;
			}

			// A last part of PRE, in any case, marks the preview copy.
			String tmpStr = tmpStrs[tmpStrs.length - 1];
			curFileInfo.isPreFile = tmpStr.toUpperCase().equals("PRE");
		}
		else if(localName.equals("FPATH")) {
			curFileInfo.removePath = currentElementValue;
			// removePath keeps the camera-style path, and path turns backslashes into slashes and
			// drops the first two characters, e.g. "A:\DCIM\V1.MP4" gives "/DCIM/V1.MP4".
			currentElementValue = currentElementValue.replace("\\", "/");
			currentElementValue = currentElementValue.substring(2);
			curFileInfo.path = currentElementValue;
		}
		else if(localName.equals("SIZE"))
			curFileInfo.fileSize = Long.parseLong(currentElementValue);
		else if(localName.equals("TIMECODE"))
			curFileInfo.timeCode = Integer.parseInt(currentElementValue);
		else if(localName.equals("ATTR"))
			curFileInfo.attr = Integer.parseInt(currentElementValue);

		// Cleared after every element; startElement resets it to an empty string before the next
		// element's text is collected.
		currentElementValue = null;
	}


}
