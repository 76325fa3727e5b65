/*
 * Checks that each constant in the classes nested in IndicatorData.Battery parses as XML with an
 * svg root, and that there are exactly 24 of them.
 */
package com.zalvidor.rho.indicators;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Test;
import org.w3c.dom.Element;

public class IndicatorDataTest {

	@Test
	public void everyBatteryDrawingParsesAsSvg() throws Exception {
		int drawings = 0;
		for (Class<?> side : IndicatorData.Battery.class.getDeclaredClasses()) {
			for (Field f : side.getDeclaredFields()) {
				// get(null) and the cast require every field there to be a static String, so any
				// other field fails the test.
				String svg = (String) f.get(null);
				Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
				assertEquals(side.getSimpleName() + "." + f.getName(), "svg", root.getTagName());
				drawings++;
			}
		}
		assertEquals(4 * 6, drawings);
	}
}
