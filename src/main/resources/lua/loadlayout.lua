-- The Lua runtime's loadlayout: builds the views of a layout table { Class, property = value, { child }, ... }
-- (or of the module that a layout name loads) for the activity; an id puts the view in the given table.
local function loadlayout(layout, ids)
  if type(layout) == "string" then layout = require(layout) end
  ids = ids or _G
  local view = luajava.newInstance(layout[1].getName(), activity)
  for key, value in pairs(layout) do
    if type(key) == "number" and key > 1 then
      view.addView(loadlayout(value, ids))
    elseif key == "text" then
      view.setText(value)
    elseif key == "id" then
      ids[value] = view
    end
  end
  return view
end

return loadlayout
