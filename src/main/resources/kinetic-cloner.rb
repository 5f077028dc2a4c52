# kinetic-cloner.rb: the template cloner that CloneServlet runs in JRuby.
#
# It reads a lean template export (TemplateExport.runLean: one XML file per form in the format that
# com.kd.arsXml.Ars2Xml writes, and KS_ExportInfo.txt) from the folder 'i' and writes into the
# folder 'o' a copy in which
# - the template has the new name 't', and, where given, the category id 'c', category name 'z'
#   and web URL 'w' (the display name that DisplayPage?name= looks up);
# - the template and every record of it (the forms the export selects by the template) have new
#   instance ids (179), and every value that names an old instance id of them names the new one:
#   a field value equal to it (template ids, page ids, question ids, next-page ids, ...) and the id
#   as a whole word inside a text (page HTML with SRVQSTN_<question id>, branching expressions,
#   <FLD> tags);
# - the records of the template's category and data set, which other templates share, keep their
#   ids; when the category changes, the old category's records are left out;
# so that importing it (TemplateImport.runLean) makes a second template beside the first.
#
#   KineticCloner::Cloner.new('i' => export, 'o' => copy, 't' => 'Copy of X', 'loglevel' => 'debug').execute
#
# CloneServlet puts its log4j logger into the cloner as @logger before execute; without one, the
# cloner logs to standard output at 'loglevel'.

require 'fileutils'
require 'logger'
require 'securerandom'

module KineticCloner
  class Cloner
    TEMPLATE_FORM = 'KS_SRV_SurveyTemplate'
    EXPORT_INFO = 'KS_ExportInfo.txt'

    # Forms the export selects by the template's category (its id or name); their records are the
    # category's, not the template's.
    CATEGORY_FORMS = %w(KS_SRV_Category KS_RQT_ServiceCatalog_base KS_RQT_ServiceItemCategory KS_MSG_MessageTemplate)
    # Forms the export selects by the template's data set name.
    DATA_SET_FORMS = %w(KS_SRV_DataSet)

    INSTANCE_ID = '179'
    NAME = '700001000'
    CATEGORY_NAME = '600000500'
    CATEGORY_ID = '700001923'
    WEB_URL = '700002298'

    # One field element of an Ars2Xml file: id, file name (attachments), text (absent when empty).
    FIELD = %r{<field id="(\d+)"(?: file="([^"]*)")?\s*(?:/>|>([^<]*)</field>)}
    ENTRY = %r{<entry(?: id="([^"]*)")?\s*(?:/>|>(.*?)</entry>)}m

    def initialize(args)
      @input = args['i']
      @output = args['o']
      @name = args['t']
      @category_id = args['c']
      @category_name = args['z']
      @web_url = args['w']
      @loglevel = args['loglevel']
      raise ArgumentError, "the cloner needs 'i', 'o' and 't'" if [@input, @output, @name].any? { |a| a.nil? || a.empty? }
    end

    def execute
      @logger ||= Logger.new($stdout).tap { |l| l.level = Logger.const_get((@loglevel == 'trace' ? 'debug' : @loglevel || 'info').upcase) }
      @logger.info("Kinetic Cloner - cloning #{@input} into #{@output} as '#{@name}'")
      files = Dir.children(@input).sort.select { |f| File.file?(File.join(@input, f)) }
      forms = {}
      files.grep(/\.xml\z/).each { |f| forms[File.basename(f, '.xml')] = read_entries(File.join(@input, f)) }
      raise "No #{TEMPLATE_FORM}.xml in #{@input}" unless forms[TEMPLATE_FORM] && !forms[TEMPLATE_FORM].empty?

      template = forms[TEMPLATE_FORM].first
      old_template_id = value(template, INSTANCE_ID)
      category_changed = (@category_id && @category_id != value(template, CATEGORY_ID).to_s) ||
                         (@category_name && @category_name != value(template, CATEGORY_NAME).to_s)
      dropped = category_changed ? CATEGORY_FORMS & forms.keys : []
      owned = forms.keys - CATEGORY_FORMS - DATA_SET_FORMS

      # New instance ids for the template and its records.
      @ids = {}
      owned.each do |form|
        forms[form].each do |entry|
          id = value(entry, INSTANCE_ID)
          @ids[id] ||= SecureRandom.uuid.delete('-').upcase if id && !id.empty?
        end
      end
      @id_words = Regexp.union(@ids.keys.sort_by { |id| -id.length })
      @logger.debug("Kinetic Cloner - #{@ids.size} new instance ids; template #{old_template_id} -> #{@ids[old_template_id]}")

      owned.each { |form| forms[form].each { |entry| follow_ids(entry) } }
      set(template, NAME, @name)
      set(template, CATEGORY_ID, @category_id) if @category_id
      set(template, CATEGORY_NAME, @category_name) if @category_name
      set(template, WEB_URL, @web_url) if @web_url

      FileUtils.mkdir_p(@output)
      forms.each do |form, entries|
        next if dropped.include?(form)
        write_entries(File.join(@output, "#{form}.xml"), form, entries)
        @logger.debug("Kinetic Cloner - #{form}: #{entries.size} records")
      end
      @logger.debug("Kinetic Cloner - left out the old category's #{dropped.join(', ')}") unless dropped.empty?
      (files - forms.keys.map { |f| "#{f}.xml" }).each do |f|
        if f == EXPORT_INFO
          write_export_info(File.join(@input, f), File.join(@output, f), old_template_id, dropped)
        else
          FileUtils.cp(File.join(@input, f), File.join(@output, f))
        end
      end
      @logger.info("Kinetic Cloner - cloned template #{old_template_id} as #{@ids[old_template_id]} '#{@name}'")
      @ids[old_template_id]
    end

    private

    # An entry is { 'id' => request id attribute (escaped, or nil), 'fields' => [[id, file, text]] }:
    # file is the attachment's file name (escaped) and text its Base64, else file is nil and text
    # the value (unescaped).
    def read_entries(path)
      xml = File.read(path, mode: 'rb').force_encoding('UTF-8')
      body = xml[%r{<entries[^>]*>(.*)</entries>}m, 1] || ''
      body.scan(ENTRY).map do |id, fields|
        { 'id' => id, 'fields' => (fields || '').scan(FIELD).map { |f, file, text| [f, file, file ? text.to_s : unescape(text.to_s)] } }
      end
    end

    def write_entries(path, form, entries)
      File.open(path, 'wb') do |out|
        out << %(<?xml version="1.0" encoding="UTF-8"?>\n<entries form="#{escape(form)}">\n)
        entries.each do |entry|
          out << (entry['id'] ? %(  <entry id="#{entry['id']}">\n) : "  <entry>\n")
          entry['fields'].sort_by { |f| f[0].to_i }.each do |id, file, text|
            if file
              out << %(    <field id="#{id}" file="#{file}">#{text}</field>\n)
            elsif text.empty?
              out << %(    <field id="#{id}"/>\n)
            else
              out << %(    <field id="#{id}">#{escape(text)}</field>\n)
            end
          end
          out << "  </entry>\n"
        end
        out << "</entries>\n"
      end
    end

    # Each text value that is an old instance id, or holds one as a whole word, names the new one.
    def follow_ids(entry)
      return if @ids.empty?
      entry['fields'].each do |field|
        next if field[1] || field[0] == '1'
        text = field[2]
        field[2] = @ids.fetch(text) { text.gsub(/(?<![A-Za-z0-9-])#{@id_words}(?![A-Za-z0-9-])/) { |id| @ids[id] } }
      end
    end

    def value(entry, id)
      field = entry['fields'].find { |f| f[0] == id }
      field && field[2]
    end

    def set(entry, id, text)
      field = entry['fields'].find { |f| f[0] == id }
      field ? field[2] = text : entry['fields'] << [id, nil, text]
    end

    # The export's summary with the clone's template name and id, and no records of the forms left out.
    def write_export_info(from, to, old_template_id, dropped)
      info = File.read(from, mode: 'rb').force_encoding('UTF-8')
      info = info.sub(/^TEMPLATE NAME: .*$/) { "TEMPLATE NAME: #{@name}" }
      info = info.sub(/^TEMPLATE ID: .*$/) { "TEMPLATE ID: #{@ids[old_template_id]}" }
      dropped.each { |form| info = info.sub(/^-#{Regexp.escape(form)}: \d+$/) { "-#{form}: 0" } }
      File.open(to, 'wb') { |out| out << info }
    end

    def escape(text)
      text.gsub(/[&<>"\r]/, '&' => '&amp;', '<' => '&lt;', '>' => '&gt;', '"' => '&quot;', "\r" => '&#13;')
    end

    def unescape(text)
      text.gsub(/&(amp|lt|gt|quot|apos|#\d+|#x\h+);/) do
        case $1
        when 'amp' then '&'
        when 'lt' then '<'
        when 'gt' then '>'
        when 'quot' then '"'
        when 'apos' then "'"
        else ($1[1] == 'x' ? $1[2..-1].to_i(16) : $1[1..-1].to_i).chr(Encoding::UTF_8)
        end
      end
    end
  end
end
