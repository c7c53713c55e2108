# support library -> androidx names (Jetifier's map, entries needed so far); used on
# target/jetify-src/* sources and on every AAR's res XML
s/android\.support\.annotation\./androidx.annotation./g
s/android\.support\.v4\.app\.Fragment\b/androidx.fragment.app.Fragment/g
s/android\.support\.v4\.content\.ContextCompat\b/androidx.core.content.ContextCompat/g
s/android\.support\.v7\.app\.ActionBar\b/androidx.appcompat.app.ActionBar/g
s/android\.support\.v7\.app\.AppCompatActivity\b/androidx.appcompat.app.AppCompatActivity/g
s/android\.support\.v7\.widget\.Toolbar\b/androidx.appcompat.widget.Toolbar/g
