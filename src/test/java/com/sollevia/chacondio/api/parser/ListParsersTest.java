/*
 * Unit tests that feed JSON strings through the list parsers and hex strings and bytes through
 * HexUtils. The parse helper turns each JSON string into a UTF-8 stream for a parser. The tests
 * cover skipped keys, underscores read as spaces, empty lists, null data on error, enabling only
 * on en of 1, plan triples of another day, and odd or empty hex input.
 */
package com.sollevia.chacondio.api.parser;

import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.Room;
import com.sollevia.chacondio.api.model.Scenario;
import com.sollevia.chacondio.api.model.Thermostat;
import com.sollevia.chacondio.api.util.HexUtils;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The getrooms, getscenelist and getthermal parsers, and the hex conversions the RF frames go through. */
public class ListParsersTest {

	private static <T> Response<T> parse(AbstractEasylinkParser<T> parser, String json) throws Exception {
		// The string is encoded as UTF-8 to match what the parsers read from the stream.
		return parser.parse(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void roomsParserReadsRoomsSkipsOtherKeysAndTurnsUnderscoresIntoSpaces() throws Exception {
		// The unknown "x" array inside the room must be skipped without breaking the read of rid
		// and name that follow it.
		Response<List<Room>> response = parse(new RoomsParser(), "{\"data\":{\"count\":1,\"rooms\":[{\"order\":2,\"x\":[1],"
				+ "\"rid\":7,\"name\":\"Living_room\"}]},\"error\":0,\"message\":\"OK\"}");
		assertEquals(0, response.error);
		Room room = response.data.get(0);
		assertEquals(7, room.getId());
		assertEquals("Living room", room.getName());
		assertEquals(2, room.getOrder());
		assertEquals(1, response.data.size());
	}

	@Test
	public void listParsersGiveAnEmptyListWithoutTheirKeyAndNoDataOnError() throws Exception {
		// A missing rooms key gives an empty list, not null, when error is 0.
		assertTrue(parse(new RoomsParser(), "{\"error\":0,\"message\":\"OK\",\"data\":{}}").data.isEmpty());
		// ScenariiParser reads "scenes", so a data object with only "rooms" leaves its list empty.
		assertTrue(parse(new ScenariiParser(), "{\"error\":0,\"message\":\"OK\",\"data\":{\"rooms\":[]}}").data.isEmpty());
		Response<List<Scenario>> error = parse(new ScenariiParser(), "{\"error\":5,\"message\":\"API_NOT_AUTHED\"}");
		assertEquals(5, error.error);
		// With error 5 and no data object, data stays null.
		assertNull(error.data);
	}

	@Test
	public void scenariiParserEnablesOnlyOnOne() throws Exception {
		List<Scenario> scenes = parse(new ScenariiParser(), "{\"error\":0,\"message\":\"OK\",\"data\":{\"scenes\":["
				+ "{\"sid\":1,\"en\":1,\"name\":\"Good_morning\"},{\"sid\":2,\"en\":2,\"name\":\"Away\"}]}}").data;
		assertEquals(1, scenes.get(0).getId());
		assertEquals("Good morning", scenes.get(0).getName());
		assertTrue(scenes.get(0).isPlanningEnabled());
		// en of 2 is not enabled; only 1 turns planning on.
		assertFalse(scenes.get(1).isPlanningEnabled());
	}

	@Test
	public void thermostatParserSkipsAPlanTripleOfAnotherDay() throws Exception {
		Thermostat thermostat = parse(new ThermostatParser(), "{\"error\":0,\"message\":\"OK\",\"data\":{\"thermal\":{\"id\":1,"
				+ "\"plans\":[[1,\"07:00\",3,0,\"06:30\",4]],\"name\":\"Living\"}}}").data;
		// plans is read in triples of day, time and temperature. The triple for day 1 is skipped,
		// so slot (0, 0) holds the day 0 triple, "06:30" at 4.
		assertEquals("06:30", thermostat.getPlanificationSlot(0, 0).getTime());
		assertEquals(4, thermostat.getPlanificationSlot(0, 0).getTemperature());
		assertEquals("Living", thermostat.getName());
	}

	@Test
	public void hexUtilsReadsEitherCaseDropsAnOddDigitAndWritesPaddedUppercase() {
		// "ab0Cf" gives AB and 0C, and the odd trailing f is dropped.
		assertArrayEquals(new byte[] {(byte) 0xAB, 0x0C}, HexUtils.hexStringToByteArray("ab0Cf"));
		assertEquals(0, HexUtils.hexStringToByteArray("").length);
		// -15 is 0xF1 as an unsigned byte and 10 is 0x0A, so each byte is written as two uppercase
		// digits: F1, 0A, 00.
		assertEquals("F10A00", new String(HexUtils.encodeHex((byte) -15, (byte) 10, (byte) 0)));
	}
}
