// A small date picker for LocaleTest: show_calendar(id, value, sep, fmt) shows a month grid under
// the page; a click on a day writes the date into the text field with that id, its parts in the
// order of fmt ("D", "M", "Y", e.g. "MDY") joined by sep, the year with four digits.

function show_calendar(id, value, sep, fmt) {
	var date = ts_parse(value, sep, fmt) || new Date();
	ts_draw(id, date.getFullYear(), date.getMonth(), sep, fmt);
}

// The date in value, read in the order of fmt, or null when it is not one.
function ts_parse(value, sep, fmt) {
	if (!value) return null;
	var parts = String(value).split(sep), d, m, y;
	if (parts.length != 3) return null;
	for (var i = 0; i < 3; i++) {
		var n = parseInt(parts[i], 10);
		if (isNaN(n)) return null;
		var c = fmt.charAt(i);
		if (c == 'D') d = n; else if (c == 'M') m = n; else y = n;
	}
	if (y < 100) y += 2000;
	return new Date(y, m - 1, d);
}

function ts_format(date, sep, fmt) {
	var out = [];
	for (var i = 0; i < fmt.length; i++) {
		var c = fmt.charAt(i);
		out.push(c == 'D' ? date.getDate() : c == 'M' ? date.getMonth() + 1 : date.getFullYear());
	}
	return out.join(sep);
}

function ts_draw(id, year, month, sep, fmt) {
	var box = document.getElementById('ts_picker');
	if (!box) {
		box = document.createElement('div');
		box.id = 'ts_picker';
		box.style.border = '1px solid #999';
		box.style.padding = '4px';
		box.style.display = 'inline-block';
		document.body.appendChild(box);
	}
	var args = "'" + id + "'," + "'" + sep + "','" + fmt + "'";
	var first = new Date(year, month, 1);
	var days = new Date(year, month + 1, 0).getDate();
	var html = '<table><tr>'
		+ '<td><a href="#" onclick="ts_draw(' + "'" + id + "'," + year + ',' + (month - 1) + ",'" + sep + "','" + fmt + "');return false;\">&lt;</a></td>"
		+ '<td colspan="5" align="center">' + (first.getMonth() + 1) + ' / ' + first.getFullYear() + '</td>'
		+ '<td><a href="#" onclick="ts_draw(' + "'" + id + "'," + year + ',' + (month + 1) + ",'" + sep + "','" + fmt + "');return false;\">&gt;</a></td>"
		+ '</tr><tr><th>Su</th><th>Mo</th><th>Tu</th><th>We</th><th>Th</th><th>Fr</th><th>Sa</th></tr><tr>';
	for (var i = 0; i < first.getDay(); i++) html += '<td></td>';
	for (var day = 1; day <= days; day++) {
		if ((first.getDay() + day - 1) % 7 == 0 && day > 1) html += '</tr><tr>';
		html += '<td align="right"><a href="#" onclick="ts_pick(' + args + ',' + first.getFullYear() + ','
			+ first.getMonth() + ',' + day + ');return false;">' + day + '</a></td>';
	}
	box.innerHTML = html + '</tr></table>';
}

function ts_pick(id, sep, fmt, year, month, day) {
	document.getElementById(id).value = ts_format(new Date(year, month, day), sep, fmt);
	var box = document.getElementById('ts_picker');
	box.parentNode.removeChild(box);
}
