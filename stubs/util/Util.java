import java.io.File;

/**
 * Plain stand-in for util.jar, the product's set-up program, which the project does not have.
 * H4JFrame runs it from the work folder ("java -jar util.jar -work <folder>") when h4w.ini is
 * missing or the marker .newInstall is there, and then ends; and with -quiet when it ends. The
 * set-up it stands for is done once: it drops the marker, so that the next start goes on. It
 * writes no h4w.ini (the shipped work folder holds one).
 */
public class Util {
	public static void main(String[] args) {
		String work = ".";
		for (int i = 0; i + 1 < args.length; i++)
			if (args[i].equals("-work"))
				work = args[i + 1];
		new File(work, ".newInstall").delete();
	}
}
