/*
 * Exercises each library feature once and prints what comes back: backlight and buzzer through
 * PWM, a flash byte stream written, closed and read back, and a TLV file store on bank 1 that is
 * formatted, filled, searched, deleted from, cleaned up and rewritten.
 */
import velsato.io.Backlight;
import velsato.io.Buzzer;
import velsato.io.PWMext;
import velsato.storage.FlashStream;
import velsato.storage.FlashTlv;
import velsato.storage.TlvFile;

/**
 * Goes once through each feature of the library and prints what comes back.
 * Run with -Dflash.format=4x256x2 -Dbuzzer.enable=true.
 */
public class Example {

	public static void main(String[] args) throws Exception
	{
		Backlight.setBrightness(64);
		System.out.println("backlight brightness: " + Backlight.getBrightness());

		Buzzer buzzer = new Buzzer();
		buzzer.on(440);
		buzzer.off();
		buzzer.on(880, 100);
		System.out.println("period set: " + PWMext.setPeriod(1000));

		FlashStream stream = new FlashStream();
		byte[] text = "Hello from the flash stream".getBytes();
		stream.write(text, 0, text.length);
		// Closing resets the position, so the read below starts at the first byte written.
		stream.close();
		byte[] back = new byte[text.length];
		stream.read(back, 0, back.length);
		System.out.println("stream read back: " + new String(back));

		FlashTlv tlv = new FlashTlv(1);
		tlv.format(1000);
		System.out.println("formatted: " + tlv.isFormated());
		tlv.create((byte) 1);
		tlv.write("first".getBytes());
		tlv.create((byte) 2);
		tlv.write("second".getBytes());
		TlvFile file = tlv.findNext(null, (byte) 2);
		tlv.open(file);
		System.out.println("tag 2 holds: " + new String(tlv.read()));
		tlv.open(tlv.findNext(null));
		System.out.println("first live file holds: " + new String(tlv.read()));
		tlv.delete();
		tlv.cleanup();
		tlv.open(tlv.findNext(null));
		System.out.println("after delete and cleanup, first live file holds: " + new String(tlv.read()));
		tlv.write("rewritten".getBytes());
		// A fresh FlashTlv on bank 1 finds the rewritten file because the files live in the flash
		// bank, not in the first object.
		FlashTlv again = new FlashTlv(1);
		again.open(again.findNext(null, (byte) 2));
		System.out.println("a new FlashTlv finds tag 2 holding: " + new String(again.read()));
	}
}
