/*
 * Places a raster image on the PDF page at the command's position. The image is given either as a
 * file path, optionally carrying "?options", or as a prebuilt iText Image. writeToAcrobat loads
 * any file at render time, and when the file exists it takes the place of a preset image. The
 * image is then scaled by getImageScale and positioned by its top-left corner.
 */
package com.prinodex.jview;

import com.itextpdf.text.Image;
import com.prinodex.share.S;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CmdImage extends CmdObjectBase {

    static Logger logger = Logger.getLogger(CmdImage.class.getName());
    /**
     * Resolved when writeToAcrobat runs, not when the command is built, so a missing file is only
     * reported then.
     */
    File _imageFile;
    private Image _image;

    public CmdImage(short x, short y, String filename) {
        
    	if(logger.isLoggable(Level.FINEST)) logger.finest("ENTERING 'CmdImage'");

    	this._x = x;
        this._y = y;
        extractNameAndOptions(filename);
    }

    public CmdImage(short x, short y, String srcFile,
                    Properties props) {

        if(logger.isLoggable(Level.FINEST)) logger.finest("ENTERING 'CmdImage'");

        this._x = x;
        this._y = y;
        _imageFile = new File(srcFile);
        this.props = props;
    }

    public CmdImage(short x, short y, Image image) {

        if(logger.isLoggable(Level.FINEST)) logger.finest("ENTERING 'CmdImage'");
        this._x = x;
        this._y = y;
        this._image = image;
    }

    public CmdImage(short x, short y, Image image,
                    Properties props) {

        if(logger.isLoggable(Level.FINEST)) logger.finest("ENTERING 'CmdImage'");

        this._x = x;
        this._y = y;
        _image = image;
        this.props = props;
    }

    /**
     * Splits "file?options" into the image file and its properties.
     */
    void extractNameAndOptions(String filename) {

    	if(logger.isLoggable(Level.FINEST)) logger.finest("ENTERING 'extractNameAndOptions'");

    	// E.g. "logo.png?scale=0.5" gives the file logo.png and properties parsed from
    	// "scale=0.5". Text after a second "?" is ignored. A name without "?" keeps whatever props
    	// already holds.
    	if (filename.contains("?")) {
            String[] s = filename.split("\\?");
            _imageFile = new File(s[0]);
            if (s.length > 1) {
                props = parseProperties(s[1]);
            }
        } else {
            _imageFile = new File(filename);
        }

    }

    @Override
    void dump(C0 c0) {

    	if(logger.isLoggable(Level.FINEST)) logger.finest("ENTERING 'dump'");

    	S.debug(this + " " + _imageFile + " at " + this._x + ", " + this._y);
    }

    /* (non-Javadoc)
 * @see com.prinodex.jview.Cmd#writeToAcrobat(com.prinodex.jview.JViewContext)
 */
	@Override  
	void writeToAcrobat(JViewContext context) throws Exception {
		if(logger.isLoggable(Level.FINEST)) logger.finest("ENTERING 'writeToAcrobat'");

		// getImageScale is a factor, so 0.5 becomes 50 percent for scalePercent.
		float scale = getImageScale();

		if (_imageFile != null) {
		    if (_imageFile.exists()) {
		        _image = Image.getInstance(_imageFile.getPath());
		    } else {
		        S.err("Couldn't find image file " + _imageFile.getPath());
		    }
		}
		if (_image != null) {
		    _image.scalePercent(scale * 100.0F);
		    _image.setAlignment(Image.TEXTWRAP);
		    float x = getXLocation(E.cmdCoordsToPDFCoords(_x));
		    float y = getYLocation(E.yPos(E.cmdCoordsToPDFCoords(_y)));
		    // PDF y grows upward, so the image's lower edge is the top position minus its scaled
		    // height.
		    _image.setAbsolutePosition(x, y - _image.getScaledHeight());
            JViewMain._contentByte.addImage(_image);
    	} else
        	S.err("No image to render");
	}

}
