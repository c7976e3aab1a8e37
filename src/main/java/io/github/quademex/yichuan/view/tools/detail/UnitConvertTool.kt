/*
 * Renders a unit converter: a scrollable row of category chips, a text field with a chip row
 * choosing the input unit, and a card listing the value in every unit of the chosen category.
 * State is three remembered values (category name, raw input text and selected unit index), and
 * each recomposition derives the category and a clamped index from them. Each conversion goes
 * through a base value: the input unit's toBase, then every unit's fromBase, with fmtValue
 * formatting each result.
 */
package io.github.quademex.yichuan.view.tools.detail

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import io.github.quademex.yichuan.view.tools.DenseFactRow
import io.github.quademex.yichuan.view.tools.FactCard
import io.github.quademex.yichuan.view.tools.FactRow
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.log10

/** 线性单位:到基准单位乘系数,从基准单位除系数。 */
internal fun lin(label: String, factor: Double) = UnitDef(label, { it * factor }, { it / factor })

/** 万能单位换算:分类 chip + 输入框 + 跟随换算。 */
@Composable
fun UnitConvertTool() {
    // The category is kept by name and looked up in UnitCat.entries below; a name with no match
    // falls back to Length.
    var catName by remember { mutableStateOf(UnitCat.Length.name) }
    var input by remember { mutableStateOf("1") }
    var unitIndex by remember { mutableIntStateOf(0) }
    val cat = UnitCat.entries.find { it.name == catName } ?: UnitCat.Length
    // Clamped so an index left over from a longer unit list still points at a real unit.
    val ui = unitIndex.coerceIn(0, cat.units.lastIndex)

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // 分类 chip(可横滑)
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            UnitCat.entries.forEach { c ->
                FilterChip(selected = c == cat, onClick = { catName = c.name; unitIndex = 0 }, label = { Text(c.label) })
            }
        }

        FactCard("输入", Icons.Filled.SwapHoriz) {
            // Keeps only digits, '.' and '-', at most 20 chars, so text such as "1-2" still gets
            // through and is caught by the parse below.
            OutlinedTextField(value = input, onValueChange = { v -> input = v.filter { it.isDigit() || it == '.' || it == '-' }.take(20) },
                label = { Text("数值（${cat.units[ui].label}）") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
            Spacer(Modifier.height(10.dp))
            Text("按哪个单位输入", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(6.dp))
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                cat.units.forEachIndexed { i, u -> FilterChip(selected = i == ui, onClick = { unitIndex = i }, label = { Text(u.label) }) }
            }
        }

        // Null for empty text, a lone "-" or any malformed number, which shows the status row
        // instead of results.
        val v = input.toDoubleOrNull()
        FactCard(if (v == null) "换算结果" else "等于") {
            if (v == null) {
                FactRow("状态", "上面那个数读不出来，可能是空的或者只有一个负号")
            } else {
                // For example, a unit built by lin with factor 1000 turns an input of 2 into a
                // base value of 2000.
                val base = cat.units[ui].toBase(v)
                cat.units.forEachIndexed { i, u ->
                    DenseFactRow(if (i == ui) "${u.label}（输入）" else u.label, fmtValue(u.fromBase(base)))
                }
            }
        }
        cat.note?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}

private fun fmtValue(v: Double): String {
    if (!v.isFinite()) return "—"
    if (v == 0.0) return "0"
    val a = abs(v)
    if (a >= 1e12 || a < 1e-9) return "%.4e".format(Locale.US, v)  // 过大 / 过小用科学计数
    // Aims for about six significant digits. For 1234.5, floor(log10) is 3, so 4 integer digits
    // leave 2 decimals, "1,234.50". For 0.000123, floor(log10) is -4, giving 9 decimals.
    val digits = (6 - (floor(log10(a)).toInt() + 1)).coerceIn(0, 15) // 大数少小数位，小数多保留
    val s = "%,.${digits}f".format(Locale.US, v)
    // Trailing zeros are trimmed only when decimals exist, so "1,000" keeps its zeros.
    return if (digits > 0) s.trimEnd('0').trimEnd('.') else s      // 0.300000 → 0.3
}
