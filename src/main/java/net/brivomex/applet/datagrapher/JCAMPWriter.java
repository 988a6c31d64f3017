/*
 * Turns a list of data points into JCAMP-DX style text, with one line of numbers per point.
 * initJCAMPHeader must run before getJCAMPData for a header to appear. It fills the template only
 * on the JS platform and otherwise leaves the header null, and then getJCAMPData writes bare data
 * lines with no header and no ##END= line. The contour flag set at construction adds each point's
 * z value to every line.
 */
package net.brivomex.applet.datagrapher;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;

import net.brivomex.mobile.util.PlatformImplementation;
import net.brivomex.mobile.util.StringUtil;

public class JCAMPWriter {

	private ArrayList<DataPoint> dataPoints;
	private String jcampHeader;
	/**
	 * Placeholders are filled in this order: data type, date, x units, first x, last x, first y
	 * and point count. The data type slot receives the molecule argument.
	 */
	private String jcampHeaderTemplate = "##TITLE=No title given\n" +
	                                     "##JCAMP-DX=5.00 $$ BrivoMex output\n" +
	                                     "##DATA TYPE=%s\n" +
	                                     "##DATA CLASS=XYDATA\n" +
	                                     "##DATE=%s\n" +
	                                     "##ORIGIN=WebMO\n" +
	                                     "##OWNER=public domain\n" +
	                                     "##SPECTROMETER/DATA SYSTEM=computed\n" +
	                                     "##XUNITS=%s\n" +
	                                     "##YUNITS=ARBITRARY UNITS\n" +
	                                     "##XFACTOR=1.0\n" +
	                                     "##YFACTOR=1.0\n" +
	                                     "##FIRSTX=%f\n" +
	                                     "##LASTX=%f\n" +
	                                     "##FIRSTY=%f\n" +
	                                     "##NPOINTS=%d\n" +
	                                     "##XYDATA=(X++(Y..Y))";
	private boolean isContourPlot = false;

	public JCAMPWriter(ArrayList<DataPoint> dataPoints){
		this(dataPoints, false);
	}

	public JCAMPWriter(ArrayList<DataPoint> dataPoints, boolean isContourPlot){
		this.dataPoints = dataPoints;
		this.isContourPlot = isContourPlot;
	}

	/**
	 * Reads the first and last points, so on the JS platform dataPoints must not be empty or
	 * get(0) throws.
	 */
	public void initJCAMPHeader(String molecule, String xUnits){
		if(PlatformImplementation.getPlatform() == PlatformImplementation.PLATFORM_JS){
			jcampHeader = StringUtil.getInstance().format(jcampHeaderTemplate,
			                                              new Object[] {molecule,
			                                                            new Date().toString(),
			                                                            xUnits,
			                                                            dataPoints.get(0).x,
			                                                            dataPoints.get(dataPoints.size()-1).x,
			                                                            dataPoints.get(0).y,
			                                                            dataPoints.size()});
		}
		else {
			jcampHeader = null;
		}
	}
	
	public String getJCAMPData(){
		StringWriter output = new StringWriter();
		if(jcampHeader != null){
			output.write(jcampHeader + "\n");
		}
		for(DataPoint point : dataPoints){
			if(isContourPlot){
				output.write(StringUtil.getInstance().format("%f %f %f\n", point.x, point.y, point.z));
			}
			else {
				output.write(StringUtil.getInstance().format("%f %f\n", point.x, point.y));
			}
		}
		// The closing marker goes with the header, so headerless output has no end line.
		if(jcampHeader != null){
			output.write("##END=\n");
		}
		return output.toString();
	}
}
